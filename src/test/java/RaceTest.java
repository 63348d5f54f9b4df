/*
 * Checks the race on a freshly loaded race before every test: the countdown holding the player,
 * throttle, steering, braking into reverse, nitro, drifting on a flagged corner, and the rival and
 * traffic runner driving alone. It also checks the rival passing the oncoming runner from any
 * line, a car pushed back from the left edge, and the pursuer drawn with borrowed scrape points.
 * Keys stay down from press until release, and frames are stepped on the test thread. Several
 * tests set car and road fields directly to stage a position.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Graphics3D;
import org.junit.Before;
import org.junit.Test;

/**
 * The race: the track and four cars load, the keys drive the player and the others drive
 * themselves.
 */
public class RaceTest
{
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    Car player;

    @Before
    public void loadRace() throws Exception
    {
        GameTestSupport.startRace();
        player = GameScreen.playerCar;
    }

    @Test
    public void countdownHoldsThePlayerThenTheThrottleDrivesItAlongTheTrack()
    {
        // In state 1, the countdown, a held throttle must not move the car for 20 frames; after
        // the countdown state is 2.
        assertEquals(1, GameScreen.state);
        int x = player.posX;
        GameTestSupport.press(UP);
        GameTestSupport.frames(20);
        assertEquals(x, player.posX);
        GameTestSupport.toGreenLight();
        assertEquals(2, GameScreen.state);
        int speed = player.speed;
        GameTestSupport.press(UP);
        GameTestSupport.driveTo(6);
        // Both speed and displaySpeed must rise by strip 6.
        assertTrue(player.speed > speed);
        assertTrue(player.displaySpeed > 0);
    }

    @Test
    public void rivalOnAnyLineItsSteeringHoldsPassesTheOncomingRunner()
    {
        GameTestSupport.toGreenLight();
        player.clearFlag(4);
        Car rival = GameScreen.rivalCar;
        Car runner = GameScreen.trafficCar;
        // The rival steers back to its lane 5 only when its target, 1200 ahead, is more than
        // viewRadius (at most 176) off its heading, so it may hold any line up to that far out.
        int slack = 1200 * FixedMath.sin(176) / FixedMath.cos(176);
        // The scene is 4 strips ahead of the player: the runner on lane 6 another 4 strips on, the
        // rival starting on lane 5.
        int s = player.segment + 4;
        // dx, dy run from lane 5 to lane 6 across strip s. Dividing by their length makes off a
        // distance in units towards lane 6.
        int dx = RoadScene.blendX(6, s) - RoadScene.blendX(5, s);
        int dy = RoadScene.blendY(6, s) - RoadScene.blendY(5, s);
        int len = (int)Math.sqrt(dx * dx + dy * dy);
        for(int off = 0; off < slack; off += 30)
        {
            runner.spawnAtLane(6, true);
            runner.segment = s + 4;
            runner.posX = RoadScene.blendX(6, s + 4);
            runner.posY = RoadScene.blendY(6, s + 4);
            rival.segment = rival.lastSegment = s;
            rival.posX = RoadScene.blendX(5, s) + off * dx / len;
            rival.posY = RoadScene.blendY(5, s) + off * dy / len;
            rival.heading = rival.targetHeading = RoadScene.stripAngle[s];
            // viewRadius is set to 176, the same figure slack was computed from.
            rival.viewRadius = 176;
            rival.lastViewTime = GameScreen.raceFrames;
            GameTestSupport.frames(12);
            // A collision would leave the rival finished; it must not be finished after 12 frames
            // at any offset.
            assertFalse("rival hit " + off + " off its lane", rival.finished);
        }
    }

    @Test
    public void steeringTurnsTheCarOffTheRoadHeading()
    {
        GameTestSupport.toGreenLight();
        GameTestSupport.press(UP);
        GameTestSupport.driveTo(5);
        GameTestSupport.press(LEFT);
        GameTestSupport.frames(5);
        // wrapAngle brings the difference to a signed range, so steering left gives a positive
        // angle and steering right a negative one.
        int left = FixedMath.wrapAngle(player.targetHeading - RoadScene.stripAngle[player.segment]);
        GameTestSupport.release(LEFT);
        GameTestSupport.press(RIGHT);
        // Ten frames of right after five of left, so the target crosses back past the road
        // heading.
        GameTestSupport.frames(10);
        int right = FixedMath.wrapAngle(player.targetHeading - RoadScene.stripAngle[player.segment]);
        assertTrue(left > 0);
        assertTrue(right < 0);
    }

    @Test
    public void rivalAndRunnerDriveOnTheirOwn()
    {
        // Both are recorded before the countdown. 30 frames after green, with no keys for them,
        // both must have moved.
        int b = GameScreen.rivalCar.lapPosition;
        int cx = GameScreen.trafficCar.posX;
        int cy = GameScreen.trafficCar.posY;
        GameTestSupport.toGreenLight();
        GameTestSupport.frames(30);
        assertTrue(GameScreen.rivalCar.lapPosition > b);
        assertTrue(GameScreen.trafficCar.posX != cx || GameScreen.trafficCar.posY != cy);
    }

    @Test
    public void brakeSlowsTheCarAndHeldWhenStoppedReversesIt()
    {
        GameTestSupport.toGreenLight();
        GameTestSupport.press(UP);
        GameTestSupport.driveTo(5);
        // With the throttle released and DOWN held, 3 frames must lower the speed. 60 more must
        // take it below zero with flag 64 set.
        GameTestSupport.release(UP);
        int speed = player.speed;
        GameTestSupport.press(DOWN);
        GameTestSupport.frames(3);
        assertTrue(player.speed < speed);
        GameTestSupport.frames(60);
        assertTrue(player.speed < 0);
        assertTrue(player.hasFlag(64));
    }

    @Test
    public void nitroPressBoostsTheCarAndSpendsFuel()
    {
        GameTestSupport.toGreenLight();
        GameTestSupport.press(UP);
        GameTestSupport.driveTo(3);
        int fuel = player.nitroFuel;
        // A tap holds FIRE for one frame. nitroOn must be true after release, and 5 frames later
        // boostLevel is up and fuel is spent.
        GameTestSupport.tap(FIRE);
        assertTrue(player.nitroOn);
        GameTestSupport.frames(5);
        assertTrue(player.boostLevel > 0);
        assertTrue(player.nitroFuel < fuel);
    }

    @Test
    public void driftStartsOnTheFlaggedCornerWithTheDriftKeyAndTheCornerSteer()
    {
        GameTestSupport.toGreenLight();
        GameTestSupport.press(UP);
        GameTestSupport.driveTo(20);
        // KEY_NUM0 and LEFT are held together until drifting starts, within 40 frames. boosting
        // must be true on some frame along the way, and requestId ends at 331.
        GameTestSupport.press(Canvas.KEY_NUM0);
        GameTestSupport.press(LEFT);
        boolean hint = false;
        for(int i = 0; i < 40 && !player.drifting; i++)
        {
            GameTestSupport.frame();
            hint |= GameScreen.boosting;
        }
        assertTrue("drift hint shown", hint);
        assertTrue(player.drifting);
        assertEquals(331, GameScreen.requestId);
    }

    @Test(timeout = 10000)
    public void carWithItsCornersOverTheLeftEdgeIsPushedBackOntoTheRoad()
    {
        GameTestSupport.toGreenLight();
        GameTestSupport.press(UP);
        GameTestSupport.driveTo(5);
        // Mid-lap, and on the first strip, where the road search answers 0.
        int strips[] = { 5, 0 };
        for(int i = 0; i < strips.length; i++)
        {
            int s = player.segment = player.lastSegment = strips[i];
            // Blends 97 parts of the strip's point with 3 of the next. With x 0 and next x 1000,
            // (0 * 97 + 1000 * 3) / 100 = 30.
            player.posX = (RoadScene.getX(s) * 97 + RoadScene.getNextX(s) * 3) / 100;
            player.posY = (RoadScene.getY(s) * 97 + RoadScene.getNextY(s) * 3) / 100;
            player.targetHeading = player.heading = RoadScene.stripAngle[s] + 200;
            GameTestSupport.frames(10);
            // setPosition is called with the car's current strip before lateralOffsetAt is read.
            RoadScene.setPosition(player.segment);
            // Back onto its own side of the road, not across it.
            int offset = RoadScene.lateralOffsetAt(player.segment, player.posX, player.posY);
            // An offset above halfW and below half the road width puts the whole car inside its
            // own half of the road.
            assertTrue(offset > player.halfW);
            assertTrue(offset < RoadScene.roadWidth / 2);
        }
    }

    @Test
    public void pursuerSlidingOverScrapePointsIsDrawnWithoutAScrapeSprite()
    {
        Car police = GameScreen.pursuerCar;
        int type = police.model.typeIndex;
        int own = player.model.typeIndex;
        // The coordinate arrays are indexed by model type. Entry 0 of the pursuer's type is
        // swapped for the player's and restored in the finally block, so later tests see the
        // original data.
        short[][][][] points = { UnitModel.positionX, UnitModel.positionY, UnitModel.positionZ };
        short[][] kept = new short[3][];
        // The pursuer's model is given the player's scrape points.
        for(int i = 0; i < 3; i++)
        {
            kept[i] = points[i][type][0];
            points[i][type][0] = points[i][own][0];
        }
        police.active = true;
        // The test passes when render returns without throwing with the borrowed points and a
        // nonzero scrapeTimer.
        police.scrapeTimer = 5;
        try
        {
            police.render(Graphics3D.getInstance());
        }
        finally
        {
            for(int i = 0; i < 3; i++)
                points[i][type][0] = kept[i];
        }
    }
}
