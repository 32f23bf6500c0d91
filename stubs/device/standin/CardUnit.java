package standin;

public class CardUnit implements Terminal.Unit
{
    public CardUnit(String card)
    {
    }

    @Override
    public void handle(Terminal terminal, int cls, int cmd, byte[] payload)
    {
    }
}
