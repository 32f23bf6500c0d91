// Stand-in for the Android host and its user: under Robolectric it starts the app with the stand-in terminal
// paired, taps the texts it is given, types text into the open edit field, lets each task finish and prints
// what the screen shows. The start command runs it as a test: -Dtest=EzyDemoHost -Dsteps="text;type:text;back".
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.renratra.ezydemo.Act_MainEzyDemoApp;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EzyDemoHost
{
    private final Deque<Activity> activities = new ArrayDeque<>();
    private int toastsSeen;

    /** The start: runs the steps of the system property "steps", printing the screen after each. */
    @Test
    public void run()
    {
        start();
        System.out.println(shown());
        for (String step : System.getProperty("steps", "").split(";"))
        {
            if (step.isBlank())
                continue;
            System.out.println("> " + step);
            if (step.startsWith("type:"))
                type(step.substring(5));
            else if (step.equals("back"))
                back();
            else
                tap(step.trim());
            System.out.println(shown());
        }
    }

    /** Starts the app's launcher screen with a fresh stand-in terminal paired. */
    public Activity start()
    {
        Terminal.reset();
        Terminal.pair();
        activities.push(Robolectric.buildActivity(Act_MainEzyDemoApp.class).setup().get());
        settle();
        return activities.peek();
    }

    /** The screen on top. */
    public Activity screen()
    {
        return activities.peek();
    }

    /** Taps in turn the row, list item or button that shows each text, on the top dialog or else the screen. */
    public void tap(String... texts)
    {
        for (String text : texts)
        {
            if (!tap(top(), text))
                throw new AssertionError("Nothing on screen shows \"" + text + "\"\n" + shown());
            settle();
        }
    }

    /** Presses Back: closes the top dialog if it may be cancelled, or else leaves the screen. */
    public void back()
    {
        Dialog top = topDialog();
        if (top != null)
            top.onBackPressed();
        else
            screen().onBackPressed();
        settle();
    }

    /** Fails unless what the screen shows holds this text. */
    public void expect(String text)
    {
        String now = shown();
        if (!now.contains(text))
            throw new AssertionError("The screen does not show \"" + text + "\"\n" + now);
    }

    /** Types the text into the first empty edit field (else the first edit field) of the top dialog or else the screen. */
    public void type(String text)
    {
        EditText field = find(top(), EditText.class, true);
        if (field == null)
            field = find(top(), EditText.class, false);
        if (field == null)
            throw new AssertionError("No edit field is open\n" + shown());
        field.setText(text);
    }

    /** What the screen shows: the top screen's texts, every open dialog's texts, the newest toast. */
    public String shown()
    {
        StringBuilder sb = new StringBuilder("[" + screen().getClass().getSimpleName() + "]\n");
        texts(screen().getWindow().getDecorView(), sb, "  ");
        for (Dialog d : dialogs())
            texts(d.getWindow().getDecorView(), sb.append("  dialog:\n"), "    ");
        if (ShadowToast.shownToastCount() > toastsSeen)
        {
            toastsSeen = ShadowToast.shownToastCount();
            sb.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return sb.toString();
    }

    private Iterable<Dialog> dialogs()
    {
        Deque<Dialog> open = new ArrayDeque<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && (d.getOwnerActivity() == null || d.getOwnerActivity() == screen()))
                open.add(d);
        return open;
    }

    private Dialog topDialog()
    {
        Dialog top = null;
        for (Dialog d : dialogs())
            top = d;
        return top;
    }

    private View top()
    {
        Dialog top = topDialog();
        return (top != null ? top.getWindow() : screen().getWindow()).getDecorView();
    }

    private static boolean tap(View v, String text)
    {
        if (v.getVisibility() != View.VISIBLE)
            return false;
        if (v instanceof AdapterView)
        {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getCount(); i++)
            {
                View row = list.getAdapter().getView(i, null, list);
                if (texts(row, new StringBuilder(), "").toString().contains(text))
                    return list.performItemClick(row, i, list.getItemIdAtPosition(i)) || true;
            }
            return false;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim()))
            return v.performClick() || true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (tap(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    private static <T extends TextView> T find(View v, Class<T> type, boolean empty)
    {
        if (v.getVisibility() != View.VISIBLE)
            return null;
        if (type.isInstance(v) && (!empty || ((TextView) v).length() == 0))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                T found = find(((ViewGroup) v).getChildAt(i), type, empty);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static StringBuilder texts(View v, StringBuilder sb, String indent)
    {
        if (v.getVisibility() != View.VISIBLE)
            return sb;
        if (v instanceof AdapterView)
        {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getCount(); i++)
                texts(list.getAdapter().getView(i, null, list), sb, indent);
        }
        else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(indent).append(((TextView) v).getText()).append('\n');
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), sb, indent);
        return sb;
    }

    /** Lets the started tasks finish, the main thread run, and opens or closes screens as the app asks. */
    private void settle()
    {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        while (quiet < 3)
        {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Intent next = Shadows.shadowOf(screen()).getNextStartedActivity();
            if (next != null)
                activities.push(start(next));
            while (activities.size() > 1 && screen().isFinishing())
                activities.pop();
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                    || !Shadows.shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    private static Activity start(Intent intent)
    {
        try
        {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }
}
