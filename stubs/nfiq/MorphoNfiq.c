/*
 * Stand-in for the vendor's native NFIQ library MorphoNfiq, which cannot be had and which no served package
 * replaces. It scores a raw fingerprint image by its own simple measure of how clear the ridges are: in each
 * 16x16 block, how strongly the grey-level gradients share one direction (their coherence), with blocks of too
 * little contrast counting as unclear. The mean over the image maps to 1 (clear ridges) to 5 (none seen).
 */
#include <jni.h>
#include <math.h>

#define BLOCK 16
#define MIN_ENERGY 64.0 /* mean squared gradient below which a block shows no ridges */

JNIEXPORT jint JNICALL Java_com_jalravik_nfiqscore_Nfiq_a(JNIEnv *env, jobject self, jbyteArray raw,
		jint width, jint height, jint quantizationBits, jint samplingInterval)
{
	jsize length = (*env)->GetArrayLength(env, raw);
	jbyte *data = (*env)->GetByteArrayElements(env, raw, NULL);
	/* the pixels follow the image's header */
	const unsigned char *pixels = (const unsigned char *) data + (length - width * height);
	int shift = (quantizationBits > 0 && quantizationBits < 8) ? 8 - quantizationBits : 0;
	double clarity = 0;
	int blocks = 0;

	for (int by = 1; by + BLOCK < height; by += BLOCK)
	{
		for (int bx = 1; bx + BLOCK < width; bx += BLOCK)
		{
			double gxx = 0, gyy = 0, gxy = 0;
			for (int y = by; y < by + BLOCK; y++)
			{
				for (int x = bx; x < bx + BLOCK; x++)
				{
					double gx = (pixels[y * width + x + 1] >> shift) - (pixels[y * width + x - 1] >> shift);
					double gy = (pixels[(y + 1) * width + x] >> shift) - (pixels[(y - 1) * width + x] >> shift);
					gxx += gx * gx;
					gyy += gy * gy;
					gxy += gx * gy;
				}
			}
			double energy = gxx + gyy;
			if (energy / (BLOCK * BLOCK) >= MIN_ENERGY)
				clarity += sqrt((gxx - gyy) * (gxx - gyy) + 4 * gxy * gxy) / energy;
			blocks++;
		}
	}
	(*env)->ReleaseByteArrayElements(env, raw, data, JNI_ABORT);

	double quality = blocks > 0 ? clarity / blocks : 0;
	int score = 5 - (int) (quality * 5);
	return score < 1 ? 1 : score;
}
