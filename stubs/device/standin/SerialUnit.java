package standin;

public class SerialUnit implements Terminal.Unit
{
    @Override
    public void handle(Terminal terminal, int cls, int cmd, byte[] payload)
    {
    }

    /** Called when a reader polls the terminal's input with nothing queued. */
    public void listen(Terminal terminal)
    {
    }
}
