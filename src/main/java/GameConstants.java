/**
 * Shares one layout value: the screen header height plus four pixels of padding.
 */
public interface GameConstants
{

    public static final int headerPadding = GameScreen.headerHeight + 4;
}
