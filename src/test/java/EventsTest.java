/*
 * Drives races through events: a nitro pickup, a ram that wrecks the rival, the last lap, a player
 * wreck and comeback, grid place changes and the pursuer's arrival. Before each test the race is
 * loaded with a fixed random seed and the countdown is run out. Key -1 (UP in RaceTest) is pressed
 * and never released, so the player keeps accelerating. Tests reach a strip with driveTo, which
 * keeps the rival alive and the traffic runner on lane 6. They then set car fields directly to
 * force each event.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * What happens in a race: items, wrecks, the pursuer, the finish and the results.
 */
public class EventsTest
{
    Car player;

    @Before
    public void greenLight() throws Exception
    {
        GameTestSupport.startRace();
        player = GameScreen.playerCar;
        GameTestSupport.toGreenLight();
        GameTestSupport.press(-1);
    }

    @Test
    public void nitroItemOnTheRoadRefillsTheGauge()
    {
        // Fuel is read before driving to strip 12. Driving over the item must raise it and set
        // requestId to 505.
        int fuel = player.nitroFuel;
        GameTestSupport.driveTo(12);
        assertTrue(player.nitroFuel > fuel);
        assertEquals(505, GameScreen.requestId);
        // After 20 frames nitroHud must exceed fontHeight * fuel / 1000000 for the old fuel, so
        // the gauge has grown past what the old amount maps to.
        GameTestSupport.frames(20);
        assertTrue(player.nitroHud > GameScreen.fontHeight * fuel / 1000000);
    }

    @Test
    public void ramThatWrecksTheRivalEndsTheRaceWithItsResult()
    {
        GameTestSupport.driveTo(6);
        Car rival = GameScreen.rivalCar;
        // Dropping the rival's lifetime to 1 lets the ram end it within the loop.
        rival.lifetime = 1;
        // At most 200 frames, stopping as soon as the race screen is left.
        for(int i = 0; i < 200 && GameScreen.screen == GameScreen.SCREEN_RACE; i++)
        {
            // The rival is repositioned every frame until it is finished, and is then left alone.
            if(!rival.finished)
            {
                // The rival cuts in just ahead of the player.
                rival.posX = player.posX + (20 * FixedMath.cos(player.heading) >> 12);
                rival.posY = player.posY + (20 * FixedMath.sin(player.heading) >> 12);
                rival.segment = player.segment;
                rival.heading = rival.targetHeading = player.heading;
                rival.speed = player.speed >> 1;
            }
            GameTestSupport.frame();
        }
        // Message 344 and the result screen must follow, and the player takes the rival's grid
        // slot.
        assertEquals(344, GameScreen.messageId);
        assertEquals(GameScreen.SCREEN_RESULT, GameScreen.screen);
        assertEquals(rival.gridSlot, player.gridSlot);
        // FIRE (-5) on the result screen goes to loading. 60 frames later a new race must be on,
        // with the lap count back at 0.
        GameTestSupport.tap(-5);
        assertEquals(GameScreen.SCREEN_LOADING, GameScreen.screen);
        GameTestSupport.frames(60);
        assertEquals(GameScreen.SCREEN_RACE, GameScreen.screen);
        assertEquals(0, GameScreen.playerCar.lapCount);
    }

    @Test
    public void crossingTheLineAfterTheLastLapFinishesTheRace()
    {
        // 30 strips before the end of the track with one lap left, so the next crossing of the
        // line is the last.
        GameTestSupport.driveTo(RoadScene.stripCount - 30);
        player.lapCount = GameScreen.RACE_LAPS - 1;
        // Runs while state is 2, up to 600 frames. Finishing must move it to 3, with the result
        // screen 40 frames later.
        for(int i = 0; i < 600 && GameScreen.state == 2; i++)
            GameTestSupport.frame();
        assertEquals(GameScreen.RACE_LAPS, player.lapCount);
        assertEquals(3, GameScreen.state);
        GameTestSupport.frames(40);
        assertEquals(GameScreen.SCREEN_RESULT, GameScreen.screen);
        assertTrue(GameScreen.raceTime > 0);
    }

    @Test
    public void wreckedPlayerFlashesWithThePursuerOnAndComesBack()
    {
        GameTestSupport.driveTo(8);
        // The pursuer is switched on and placed by spawnAhead, then lifetime -1 wrecks the player.
        GameScreen.pursuerCar.active = true;
        GameScreen.pursuerCar.spawnAhead();
        player.lifetime = -1;
        GameTestSupport.frame();
        // One frame after the wreck flashTimer reads 59, that is 60 counted down once.
        assertEquals(60, GameScreen.flashTimer + 1);
        // Waits until the player goes inactive. One more frame must bring it back with a lifetime
        // of 350.
        for(int i = 0; i < 100 && player.active; i++)
            GameTestSupport.frame();
        GameTestSupport.frame();
        assertTrue(player.active);
        assertEquals(350, player.lifetime);
    }

    @Test
    public void placeGainedOnTheRivalIsKeptWhenTheWreckedPlayerComesBackButNotInTheNextRace()
    {
        GameTestSupport.driveTo(40);
        // The rival drops back behind the player, which passes it.
        GameScreen.rivalCar.spawnOnGrid(GameScreen.rivalCar.gridSlot, false);
        GameTestSupport.frame();
        assertEquals(2, player.gridSlot);
        // The place must survive the wreck and comeback. startRace then rebuilds the grid, and the
        // player is back in slot 3.
        player.lifetime = -1;
        for(int i = 0; i < 100 && player.active; i++)
            GameTestSupport.frame();
        GameTestSupport.frame();
        assertTrue(player.active);
        assertEquals(2, player.gridSlot);
        GameScreen.startRace();
        for(int i = 0; i < 20 && GameScreen.screen != GameScreen.SCREEN_RACE; i++)
            GameTestSupport.frame();
        assertEquals(3, GameScreen.playerCar.gridSlot);
    }

    @Test
    public void pursuerComesInAfterASpellInTheTopSpeedZones()
    {
        assertFalse(GameScreen.pursuerCar.active);
        // Each frame the rival is kept alive and the runner put back on lane 6, and FIRE is tapped
        // every 40 frames. Within 400 frames the pursuer must come in with a lifetime of 100, give
        // or take 1.
        for(int i = 0; i < 400 && !GameScreen.pursuerCar.active; i++)
        {
            GameScreen.rivalCar.lifetime = 999;
            GameScreen.trafficCar.spawnAtLane(6, true);
            if(i % 40 == 0)
                GameTestSupport.tap(-5);
            GameTestSupport.frame();
        }
        assertTrue(GameScreen.pursuerCar.active);
        assertEquals(100, GameScreen.pursuerCar.lifetime, 1);
    }
}
