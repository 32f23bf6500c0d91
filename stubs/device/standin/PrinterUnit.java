package standin;

public class PrinterUnit implements Terminal.Unit
{
    @Override
    public void handle(Terminal terminal, int cls, int cmd, byte[] payload)
    {
    }
}
