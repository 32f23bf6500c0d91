package standin;

public class FingerUnit implements Terminal.Unit
{
    @Override
    public void handle(Terminal terminal, int cls, int cmd, byte[] payload)
    {
    }
}
