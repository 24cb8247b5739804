import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        GameDriver.startToMenu(true);
    }

    @Test
    public void reachesMainMenu() throws Exception
    {
        assertEquals(4, GameDriver.state());
        GameDriver.restart();
        assertEquals(4, GameDriver.state());
    }
}
