/*
 * Simulates and draws one road vehicle: fixed-point position, heading, a speed curve, drift and
 * slide steering, nitro, collisions with other cars and road objects, lap counting, and skid,
 * smoke and spark effects. loadSettings must run before setup, because setup builds the speed
 * curve and box geometry from the arrays it reads; loadModels and createEffects make the render
 * objects before a spawn method places the car. Each frame, updatePhysics turns stateFlags bits
 * into steering and speed, and carType 2, 3 and 4 first fill those bits, or the heading, from
 * their own AI. updateDrive handles drift segments, updateMovement moves the car, snaps it to the
 * road and resolves hits, and updateEffects and render draw the result. Angles use 4096 per turn
 * and sine and cosine values are scaled by 4096.
 */
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;

public final class Car {
	/**
	 * Static, so shared by every car: loadSettings overwrites them for each car whose carType is
	 * neither 3 nor 4. updateEffects maps GameScreen.cameraDistance between the min and max
	 * distances onto the nitro effect colour.
	 */
	static int cameraDistanceMin;
	static int paramB;
	static int paramC;
	static int paramD;
	static int cameraDistanceMax;
	static int paramF;
	/**
	 * The last point tested by overlapsModel, either a model attach point or one of the car's
	 * corners. It is left at the final tested point whether or not a hit was found.
	 */
	static int hitX;
	static int hitY;
	/**
	 * Crash-body blend values that loadModels picks by half the body sprite's blend, for carIndex
	 * 2 and 6 respectively.
	 */
	static final int[] frameOffsetsA = { 2, 1, 4 };
	static final int[] frameOffsetsB = { 3, 1, 4 };
	/**
	 * One row per carIndex. Column 0 is the body mesh resource and column 1 the wheel mesh
	 * resource; loadModels makes a wheel model only when column 1 is positive. A nonzero column 3
	 * makes setup set dualBody.
	 */
	static final int[][] modelTable = { { 164, 178, 7, 0 }, { 166, 179, 8, 0 }, { 172, 174, 2, 1 },
			{ 170, 181, 9, 0 }, { 184, 186, 0, 0 }, { 158, 175, 1, 0 }, { 190, 191, 3, 1 }, { 160, 176, 5, 0 },
			{ 153, 154, 11, 0 }, { 168, 180, 10, 0 }, { 162, 177, 6, 0 }, { 188, 189, 4, 1 }, { 155, -1, 12, 0 },
			{ 150, -1, 13, 0 }, { 151, -1, 13, 0 }, { 152, -1, 13, 0 } };

	int[] roadWidths;
	int[][] boostThresholds;
	int[] turnRates;
	int[][] boostRates;
	int[] driftRates;
	int[] maxSpeeds;
	int topSpeed;
	int driftDuration;
	int driftRecovery;
	int accelRate;
	int decelRate;
	int[] nitroBoosts;
	int[] nitroHoldTimes;
	int[] nitroFadeTimes;
	int[] nitroCosts;
	/**
	 * Forward speed, stored 8192 times larger than distance per time unit and negative while
	 * reversing. setSpeed keeps speedIndex in step with it; direct writes leave speedIndex
	 * unchanged.
	 */
	int speed;
	int prevSpeed;
	int displaySpeed;
	int totalLength;
	/**
	 * 1024 speed samples built by setup; the throttle in updatePhysics walks along them by index.
	 * speedCurveEnd holds, for each zone, the first index past that zone.
	 */
	int[] speedCurve;
	int[] speedCurveEnd;
	/**
	 * Sideways nudge applied to driftOffset in drift state 2. recoverOffTrack sets it to 150 and
	 * updateDrive halves it each frame.
	 */
	int driftTimer;
	/**
	 * Distance covered since the current drift state began. updateMovement adds stepDistance to
	 * it, so drift phases are timed in distance, not in frames.
	 */
	int slideTimer;
	int driftStartAngle;
	int driftState;
	int driftDirection;
	int turnCounter;
	int driftAccel;
	int steerLimit;
	int steerValue;
	int renderYaw;
	int bodyRoll;
	int bodyPitch;
	int heading;
	int targetHeading;
	int smoothHeading;
	int displayHeading;
	int knockAngle;
	int knockSpeed;
	int collisionSide;
	int collisionCounter;
	int bumpTimer;
	Car blockingCar;
	UnitModel hitModel;
	int steerTarget;
	/**
	 * Per-frame turn of targetHeading. lateralSpeedOut is the matching turn of heading, and it
	 * differs from lateralSpeed only while sliding.
	 */
	int lateralSpeed;
	int lateralSpeedOut;
	int maxSlope;
	boolean offRoad;
	boolean reverse;
	boolean crashed;
	int ejectTimer;
	int bounceSpeed;
	int groundHeight;
	int prevX;
	int prevY;
	int prevZ;
	int posX;
	int posY;
	int posZ;
	int stepDistance;
	int distanceTravelled;
	int laneOffset;
	int segment;
	int segmentIndex;
	int prevSegmentIndex;
	int lastSegment;
	int lapPosition;
	boolean drifting;
	int driftOffset;
	int gridSlot;
	int lapCount;
	int wheelSpin;
	UnitModel model;
	UnitModel wheelModel;
	UnitModel crashModel;
	UnitModel crashModel2;
	UnitModel spoilerModel;
	AnimatedSprite shadowSprite;
	AnimatedSprite smokeSprite;
	AnimatedSprite sparkSprite;
	Effect brakeSkid;
	Effect nitroSkid;
	int steerDir;
	int driftBuildup;
	boolean stuck;
	boolean skidding;
	boolean sliding;
	int slideStage;
	int rollBias;
	int prevRollBias;
	int pitchBias;
	int prevPitchBias;
	int steerAngle;
	int prevTilt;
	int tilt;
	int roadHeading;
	/**
	 * Throttle time since the last setSpeed. updatePhysics turns it into a step along speedCurve,
	 * counted from speedIndex.
	 */
	long distAccum;
	int speedIndex;
	int speedStep;
	boolean nearRightEdge;
	boolean nearLeftEdge;
	boolean active;
	boolean stopped;
	boolean finished;
	int finishTimer;
	int speedZone;
	int prevSpeedZone;
	int lifetime;
	int searchLow;
	int searchHigh;
	int searchMid;
	int searchResult;
	boolean honked;
	int lastX;
	int lastY;
	int lastZ;
	int aiMode;
	int aiIdleTime;
	int viewRadius;
	long lastViewTime;
	int laneIndex;
	/**
	 * -1 while nitro is off, otherwise 0 or 1, which indexes the nitro tables.
	 */
	int nitroStage;
	int nitroTimer;
	boolean nitroOn;
	/**
	 * Fuel from 0 to a cap of 1000000. nitroSmooth is the displayed value, which eases toward it.
	 */
	int nitroFuel;
	int nitroHud;
	int boostLevel;
	int nitroSmooth;
	int nitroStep;
	int nitroGauge;
	int nitroFlash;
	int gridW;
	int gridH;
	int halfW;
	int halfH;
	int halfAngle;
	int halfRadius;
	int engineScale;
	int segmentCount;
	int topSpeedScaled;
	int brakePower;
	int reverseLimit;
	int reverseAccel;
	int rollDamp;
	int pitchDamp;
	int yawDamp;
	int[] segmentLengths;
	int[] segmentStarts;
	boolean dualBody = false;
	int prevStateFlags = 0;
	/**
	 * Input bits for this update: 1 and 2 steer (steerDir 1 and -1), 4 is throttle, 8 brake, 16
	 * drift request, 32 nitro and 64 reverse. Bit 128 is set by the code itself to roll a
	 * reversing car back to zero. prevStateFlags is the previous update's copy and feeds
	 * justPressed and justReleased.
	 */
	int stateFlags = 0;
	int[] cornerX = new int[4];
	int[] cornerY = new int[4];
	/**
	 * Road heights under the corners, filled by cornerCheck. -999999 marks a corner with no road
	 * height, and recoverOffTrack patches those entries.
	 */
	int[] cornerH = new int[4];
	Effect[] tireSmoke = new Effect[2];
	Effect[] dustTrail = new Effect[2];
	Effect[] sparkTrail = new Effect[2];
	public int dustTimer = 0;
	public int skidTimerL = 0;
	public int skidTimerR = 0;
	public int skidTimerB = 0;
	public int scrapeTimer = 0;
	public int sparkTimer = 0;
	public boolean skidStartL = true;
	public boolean skidStartR = true;
	public boolean skidStartB = true;
	public boolean lastSkidFlag = false;
	public boolean lastOffRoadFlag = false;
	public boolean lastSkiddingFlag = false;
	/**
	 * Per-wheel ring buffers of 20 skid points written by recordTrail. trailHead is the next slot
	 * to write and trailTail the oldest kept point, so at most 19 points are live.
	 */
	public short[][] sparkX = new short[4][20];
	public short[][] sparkY = new short[4][20];
	public short[][] sparkZ = new short[4][20];
	public int[] trailHead = { 1, 1, 1, 1 };
	public int[] trailTail = { 0, 0, 0, 0 };
	/**
	 * Car position when each trail last got a point. renderSkidMarks skips a trail once the car is
	 * more than 1000 units from that position.
	 */
	public int[] ghostXs = { 0, 0, 0, 0 };
	public int[] ghostYs = { 0, 0, 0, 0 };
	public int[] ghostZs = { 10000, 10000, 10000, 10000 };
	/**
	 * Ping-pong level driven by updateBlink and read by renderLights.
	 */
	public int blinkLevel = 0;
	public int blinkDir = 1;
	int carType;
	int carIndex;

	Car(int carType, int carIndex) {
		this.carType = carType;
		this.carIndex = carIndex;
	}

	/**
	 * Drives scrapeTimer, which render turns into a widening streak at attach set 0. A new slide
	 * or drift, a new brake or drift-input press while the timer is idle, or braking outside a
	 * slide restarts it at 20. lastOffRoadFlag and lastSkiddingFlag hold the previous call's
	 * arguments, so only rising edges restart it. A braking slide with slip of 256 or more keeps
	 * it at 2 or above, and it stops at once when neither slide nor brake is active.
	 */
	private void updateScrape(int angleDelta, boolean isDrifting, boolean isBrakeBoosting) {
		if (isDrifting && !lastOffRoadFlag
				|| isBrakeBoosting && !lastSkiddingFlag && scrapeTimer == 0
				|| (hasFlag(8) && (!isDrifting || (angleDelta < 256 && scrapeTimer == 0)))) {
			scrapeTimer = 20;
		}
		if (isDrifting && hasFlag(8) && angleDelta >= 256 && scrapeTimer < 2) {
			scrapeTimer = 2;
		}
		if (scrapeTimer > 2 && ((!isDrifting && !hasFlag(8)) || (isDrifting && !isBrakeBoosting && lastSkiddingFlag))) {
			scrapeTimer = 0;
		}
		lastOffRoadFlag = isDrifting;
		lastSkiddingFlag = isBrakeBoosting;
		--scrapeTimer;
		if (scrapeTimer < 0) {
			scrapeTimer = 0;
		}
	}

	/**
	 * Sorts the bearing from attacker's previous position to (px, py), relative to its heading,
	 * into 1 (within halfAngle of straight ahead), 8 (within halfAngle of straight behind), or 2
	 * and 4 (the two flanks). Example with halfAngle 300: relative 100 gives 1, 1000 gives 2, 2048
	 * gives 8 and 3000 gives 4. Callers push away from that side: 1 backward, 8 forward, and 2 and
	 * 4 a quarter turn either way.
	 */
	private static int sideOf(Car attacker, int px, int py) {
		int localAngle = FixedMath.wrapAngle(FixedMath.angle(px - attacker.prevX, py - attacker.prevY));
		int relative = FixedMath.subtractAngles(localAngle, attacker.heading);
		if (relative < 0) {
			relative += 4096;
		}
		if (relative >= attacker.halfAngle && relative <= 4096 - attacker.halfAngle) {
			if (relative > attacker.halfAngle && relative < 2048 - attacker.halfAngle) {
				return 2;
			}
			if (relative <= 2048 - attacker.halfAngle || relative >= 2048 + attacker.halfAngle) {
				return 4;
			}
			return 8;
		}
		return 1;
	}

	/**
	 * How far the box must move along angle before all four corners are back over road strips.
	 */
	private int probeClearance(int angle) {
		return sweepHit(null, null, angle, true);
	}

	/**
	 * How far this car's box must move along localAngle to stop overlapping the model; 0 if it
	 * already does not overlap.
	 */
	private int sweepModel(UnitModel other, int localAngle) {
		return sweepHit(null, other, localAngle, false);
	}

	/**
	 * How far this car's box must move along localAngle to stop overlapping the other car's
	 * current box; 0 if it already does not overlap.
	 */
	private int sweepCar(Car other, int localAngle) {
		return sweepHit(other, null, localAngle, false);
	}

	// Slides the corners along the angle in steps of 10 until they no longer overlap; returns that distance.
	private int sweepHit(Car other, UnitModel model, int localAngle, boolean checkCrossing) {
		// The corners are shifted in place so the overlap and crossing tests see the moved box.
		// They are restored from the saved copies before returning, so the car itself does not
		// move. The loop ends only when one of the break tests passes.
		int cos = FixedMath.cos(localAngle);
		int sin = FixedMath.sin(localAngle);

		int savedX0 = cornerX[0];
		int savedY0 = cornerY[0];
		int savedX1 = cornerX[1];
		int savedY1 = cornerY[1];
		int savedX2 = cornerX[2];
		int savedY2 = cornerY[2];
		int savedX3 = cornerX[3];
		int savedY3 = cornerY[3];

		int distance = 0;

		while (true) {
			// Example: angle 0 gives cos 4096 and sin 0, so distance 30 shifts every corner by 30
			// in x and 0 in y.
			int dx = distance * cos >> 12;
			int dy = distance * sin >> 12;

			cornerX[0] = savedX0 + dx;
			cornerY[0] = savedY0 + dy;
			cornerX[1] = savedX1 + dx;
			cornerY[1] = savedY1 + dy;
			cornerX[2] = savedX2 + dx;
			cornerY[2] = savedY2 + dy;
			cornerX[3] = savedX3 + dx;
			cornerY[3] = savedY3 + dy;

			if (other != null && !overlapsCar(this, other)) {
				break;
			}
			if (model != null && !overlapsModel(this, model)) {
				break;
			}

			if (checkCrossing) {
				int t = RoadScene.findCrossingAhead(cornerX[0], cornerY[0]);
				if (t >= 0) {
					t = RoadScene.findCrossingAhead(cornerX[1], cornerY[1]);
				}
				if (t >= 0) {
					t = RoadScene.findCrossingAhead(cornerX[2], cornerY[2]);
				}
				if (t >= 0) {
					t = RoadScene.findCrossingAhead(cornerX[3], cornerY[3]);
				}
				// findCrossingAhead returns a value of at least 0 while a point is over a strip.
				// The chain stops at the first corner that is off the road. The loop exits only
				// when the fourth corner gives a value of at least zero, that is once every corner
				// is back on the road.
				if (t >= 0) {
					break;
				}
			}
			distance += 10;
		}

		cornerX[0] = savedX0;
		cornerY[0] = savedY0;
		cornerX[1] = savedX1;
		cornerY[1] = savedY1;
		cornerX[2] = savedX2;
		cornerY[2] = savedY2;
		cornerX[3] = savedX3;
		cornerY[3] = savedY3;

		return distance;
	}

	/**
	 * For an active, overlapping road object: priority 1 pushes the car clear and knocks it.
	 * Priorities 2 to 6 call GameScreen.applyStage and deactivate the object, so each is taken
	 * only once.
	 */
	private void collectItem(UnitModel model) {
		if (model.active && overlapsModel(this, model)) {
			switch (model.getPriority()) {
			case 1:
				blockingCar = null;
				hitModel = model;
				collisionSide = sideOf(this, model.posX, model.posY);
				// The push runs opposite the contact side. An object ahead (side 1) pushes the car
				// back along heading+2048, and one behind pushes it forward.
				int angle = 0;
				if (collisionSide == 8) {
					angle = heading;
				} else if (collisionSide == 1) {
					angle = FixedMath.addAngles(heading, 2048);
				} else if (collisionSide == 2) {
					angle = FixedMath.subtractAngles(heading, 1024);
				} else if (collisionSide == 4) {
					angle = FixedMath.addAngles(heading, 1024);
				}
				int pushDistance = sweepModel(model, angle);
				bumpTimer = 8;
				// The sweep distance is turned into a knock speed. In updateMovement,
				// knockSpeed*frameTime>>13 moves the car pushDistance units on the first frame.
				knockSpeed = pushDistance * 8192 / GameScreen.frameTime;
				knockAngle = angle;
				// A head-on hit at speedZone 3 or above ends the car's lifetime. Otherwise
				// lifetime drops by 90/256 of the push distance; for example, a 30-unit push costs
				// 10.
				if (speedZone >= 3 && collisionSide == 1) {
					lifetime = -1;
				} else {
					lifetime -= 90 * pushDistance >> 8;
				}
				break;

			case 6:
				GameScreen.applyStage(23);
				model.active = false;
				break;

			case 2:
				GameScreen.applyStage(19);
				model.active = false;
				break;

			case 3:
				GameScreen.applyStage(20);
				model.active = false;
				break;

			case 5:
				GameScreen.applyStage(22);
				model.active = false;
				break;

			case 4:
				GameScreen.applyStage(21);
				model.active = false;
				break;
			}
		}
	}

	/**
	 * When the two boxes overlap, pushes both cars apart, each away from the side it was hit on,
	 * and applies lifetime damage. collisionCounter grows on every call, hit or not, and resets
	 * after each contact. So the ram and damage block runs only when more than 20 calls have
	 * passed since the previous contact. updateMovement calls this up to three times per frame for
	 * carType 1.
	 */
	private void resolveCarHit(Car other) {
		if (other.active && !other.finished) {

			collisionCounter = collisionCounter + 1;

			if (overlapsCar(this, other)) {

				skidding = true;
				other.skidding = true;

				collisionSide = sideOf(this, other.prevX, other.prevY);
				other.collisionSide = sideOf(other, prevX, prevY);

				int otherAngle = 0;
				int curAngle = 0;

				if (other.collisionSide == 8) {
					otherAngle = other.heading;
				} else if (other.collisionSide == 1) {
					otherAngle = FixedMath.addAngles(other.heading, 2048);
				} else if (other.collisionSide == 2) {
					otherAngle = FixedMath.subtractAngles(other.heading, 1024);
				} else if (other.collisionSide == 4) {
					otherAngle = FixedMath.addAngles(other.heading, 1024);
				}

				if (collisionSide == 8) {
					curAngle = heading;
				} else if (collisionSide == 1) {
					curAngle = FixedMath.addAngles(heading, 2048);
				} else if (collisionSide == 2) {
					curAngle = FixedMath.subtractAngles(heading, 1024);
				} else if (collisionSide == 4) {
					curAngle = FixedMath.addAngles(heading, 1024);
				}

				// Each sweep moves one car's box alone, measuring how far it must go along its own
				// push angle to clear the other's current box.
				int otherPush = other.sweepCar(this, otherAngle);
				int ownPush = sweepCar(other, curAngle);

				other.bumpTimer = 7;
				bumpTimer = 4;

				// If only the other car is pinned against the road edge, it takes no push, and
				// this car takes twice the push and twice the bump time.
				if (other.stuck && !stuck) {
					otherPush = 0;
					other.bumpTimer = 0;
					ownPush <<= 1;
					bumpTimer <<= 1;
				} else if (collisionCounter > 20) {

					hitModel = null;

					blockingCar = other;
					other.blockingCar = this;

					// A ram counts when the other car lies ahead (side 1), on side 2 while
					// steering with flag 1, or on side 4 with flag 2.
					boolean rammed = (collisionSide == 2 && hasFlag(1)) || (collisionSide == 4 && hasFlag(2))
							|| collisionSide == 1;

					if (rammed) {
						// Against a carType 2 car, the other loses 150/256 of this car's push
						// distance, unless both hit each other head-on, which ends this car
						// instead. requestState and applyStage run only when this car is carType
						// 1.
						if (other.carType == 2) {
							int sound = 335;

							if (carType == 1 && GameScreen.tier == 3) {
								if (gridSlot != 0 && other.gridSlot != 0) {
									sound = 340;
								} else {
									sound = 341;
								}
							} else if (carType == 1) {
								if (other.collisionSide == 8) {
									if (nitroOn) {
										sound = 336;
									} else {
										sound = 335;
									}
								} else {
									sound = 337;
								}
							}

							if (carType == 1) {
								GameScreen.requestState(sound, 30);
							}

							if (carType == 1) {
								GameScreen.applyStage(nitroOn ? 2 : 1);
							}

							if (collisionSide == 1 && other.collisionSide == 1) {
								lifetime = -1;
							} else {
								other.lifetime -= 150 * ownPush >> 8;
							}

						} else if (other.carType == 3) {
							// A carType 3 car travelling with the opposite reverse flag ends this
							// car's lifetime.
							if ((other.reverse && !reverse) || (!other.reverse && reverse)) {
								lifetime = -1;
							} else if (carType == 1) {
								GameScreen.requestState(GameScreen.tier == 3 ? 339 : 334, 30);
								GameScreen.applyStage(3);
								other.lifetime -= 100 * ownPush >> 8;
							}
						} else if (other.carType == 4) {
							if (carType == 1 && !other.stopped) {
								GameScreen.requestState(338, 30);
								GameScreen.applyStage(4);
							}
							// Ramming a stopped carType 4 car ends that car only when this car is
							// carType 1 in nitro stage 1; otherwise this car ends.
							if (other.stopped) {
								if (carType == 1 && nitroOn && nitroStage == 1) {
									other.lifetime = -1;
								} else {
									lifetime = -1;
								}
							} else {
								other.lifetime -= 150 * ownPush >> 8;
							}
						}
					} else {
						// Without a ram, a stopped carType 4 car is settled the same way, and this
						// car also loses 90/256 of the other car's push distance.
						if (other.carType == 4 && other.stopped) {
							if (carType == 1 && nitroOn && nitroStage == 1) {
								other.lifetime = -1;
							} else {
								lifetime = -1;
							}
						}
						lifetime -= 90 * otherPush >> 8;
					}
				}

				// A car pinned against the road edge passes all of the push to the other car,
				// doubled. This runs after the ram block, so it overrides the push values set
				// there.
				if (stuck) {
					otherPush <<= 1;
					other.bumpTimer <<= 1;
					ownPush = 0;
					bumpTimer = 0;
				}

				// Example: a 20-unit push at frameTime 66 gives knockSpeed 2482, which moves the
				// car 19 units on the next updateMovement after integer rounding.
				other.knockSpeed = otherPush * 8192 / GameScreen.frameTime;
				other.knockAngle = otherAngle;

				knockSpeed = ownPush * 8192 / GameScreen.frameTime;
				knockAngle = curAngle;

				collisionCounter = 0;
			}
		}
	}

	/**
	 * First a circle test on gridH plus twice the model size. Then, if the model has four attach
	 * points in set 5, a corner test of quad against quad; otherwise a test of the model's centre
	 * inside the car's box. getAttachTransform leaves each point in UnitModel.lastX and lastY,
	 * which is why those statics are read right after each call.
	 */
	private static boolean overlapsModel(Car attacker, UnitModel model) {
		if ((attacker.posX - model.posX) * (attacker.posX - model.posX)
				+ (attacker.posY - model.posY) * (attacker.posY - model.posY) > (attacker.gridH + (model.getSize() * 2))
						* (attacker.gridH + (model.getSize() * 2))) {
			return false;
		}

		// Counts the attach points in set 5; a missing type or a missing set counts as zero.
		int numAttachPoints = UnitModel.positionX[model.typeIndex] == null ? 0
				: UnitModel.positionX[model.typeIndex][5] == null ? 0
						: UnitModel.positionX[model.typeIndex][5].length;

		if (numAttachPoints == 4) {
			Transform temp = FixedMath.tempTransform;
			model.getAttachTransform(temp, 5, 0, true, false);
			short x0 = UnitModel.lastX;
			short y0 = UnitModel.lastY;
			hitX = x0;
			hitY = y0;
			if (FixedMath.pointInQuad(x0, y0, attacker.cornerX[0], attacker.cornerY[0], attacker.cornerX[1],
					attacker.cornerY[1], attacker.cornerX[2], attacker.cornerY[2], attacker.cornerX[3],
					attacker.cornerY[3])) {
				return true;
			}
			model.getAttachTransform(temp, 5, 1, true, false);
			short x1 = UnitModel.lastX;
			short y1 = UnitModel.lastY;
			hitX = x1;
			hitY = y1;
			if (FixedMath.pointInQuad(x1, y1, attacker.cornerX[0], attacker.cornerY[0], attacker.cornerX[1],
					attacker.cornerY[1], attacker.cornerX[2], attacker.cornerY[2], attacker.cornerX[3],
					attacker.cornerY[3])) {
				return true;
			}
			model.getAttachTransform(temp, 5, 2, true, false);
			short x2 = UnitModel.lastX;
			short y2 = UnitModel.lastY;
			hitX = x2;
			hitY = y2;
			if (FixedMath.pointInQuad(x2, y2, attacker.cornerX[0], attacker.cornerY[0], attacker.cornerX[1],
					attacker.cornerY[1], attacker.cornerX[2], attacker.cornerY[2], attacker.cornerX[3],
					attacker.cornerY[3])) {
				return true;
			}
			model.getAttachTransform(temp, 5, 3, true, false);
			short x3 = UnitModel.lastX;
			short y3 = UnitModel.lastY;
			hitX = x3;
			hitY = y3;
			if (FixedMath.pointInQuad(x3, y3, attacker.cornerX[0], attacker.cornerY[0], attacker.cornerX[1],
					attacker.cornerY[1], attacker.cornerX[2], attacker.cornerY[2], attacker.cornerX[3],
					attacker.cornerY[3])) {
				return true;
			}

			// Check if the car's corners are in the model's quad
			for (int i = 0; i < 4; i++) {
				hitX = attacker.cornerX[i];
				hitY = attacker.cornerY[i];
				if (FixedMath.pointInQuad(hitX, hitY, x0, y0, x1, y1, x2, y2, x3, y3)) {
					return true;
				}
			}
		} else if (FixedMath.pointInQuad(model.posX, model.posY, attacker.cornerX[0], attacker.cornerY[0],
				attacker.cornerX[1], attacker.cornerY[1], attacker.cornerX[2], attacker.cornerY[2], attacker.cornerX[3],
				attacker.cornerY[3])) {
			return true;
		}

		return false;
	}

	/**
	 * Two boxes count as overlapping when any corner of one lies inside the other. The circle test
	 * on the sum of both gridH values skips the corner tests for cars that are far apart.
	 */
	private static boolean overlapsCar(Car first, Car second) {
		if ((first.posX - second.posX) * (first.posX - second.posX)
				+ (first.posY - second.posY) * (first.posY - second.posY) <= (first.gridH + second.gridH)
						* (first.gridH + second.gridH)) {
			int x0 = second.cornerX[0];
			int y0 = second.cornerY[0];
			int x1 = second.cornerX[1];
			int y1 = second.cornerY[1];
			int x2 = second.cornerX[2];
			int y2 = second.cornerY[2];
			int x3 = second.cornerX[3];
			int y3 = second.cornerY[3];
			for (int i = 0; i < 4; i++) {
				if (FixedMath.pointInQuad(first.cornerX[i], first.cornerY[i], x0, y0, x1, y1, x2, y2, x3, y3)) {
					return true;
				}
			}

			x0 = first.cornerX[0];
			y0 = first.cornerY[0];
			x1 = first.cornerX[1];
			y1 = first.cornerY[1];
			x2 = first.cornerX[2];
			y2 = first.cornerY[2];
			x3 = first.cornerX[3];
			y3 = first.cornerY[3];
			for (int i = 0; i < 4; i++) {
				if (FixedMath.pointInQuad(second.cornerX[i], second.cornerY[i], x0, y0, x1, y1, x2, y2, x3, y3)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Skips the first nine ints of the stream and returns the next six. setStreamData and
	 * clearBuffer wrap the reads on GameScreen's stream reader, as in loadSettings.
	 */
	static int[] readStats(byte[] stream) {
		int[] stats = new int[6];
		GameScreen.setStreamData(stream);
		for (int i = 0; i < 9; i++) {
			GameScreen.readInt();
		}
		for (int i = 0; i < 6; i++) {
			stats[i] = GameScreen.readInt();
		}
		GameScreen.clearBuffer();
		return stats;
	}

	// Binary search of the speed curve for the index whose interval contains the speed.
	private int speedIndexOf(int speed) {

		// Speeds at or below zero map to index 0, and speeds at or above topSpeedScaled map to
		// 1023. The search below therefore only sees speeds inside the curve, and it relies on
		// speedCurve not falling from index 0 to 1023.
		if (speed <= 0) {
			return 0;
		}

		if (speed >= topSpeedScaled) {
			return 1023;
		}

		searchResult = -1;
		searchLow = 0;
		searchHigh = 1023;

		while (searchResult == -1) {

			// This parses as (searchLow + searchHigh) >> 1, because + binds tighter than >>. When
			// low equals high - 1, mid equals low, so mid + 1 never passes 1023.
			searchMid = searchLow + searchHigh >> 1;

			// The search ends when speedCurve[mid] <= speed <= speedCurve[mid+1]; otherwise it
			// keeps the half that holds the speed. Example: with curve values 0, 10, 20, … and
			// speed 25 it settles on index 2.
			if (speedCurve[searchMid] > speed || speed > speedCurve[searchMid + 1]) {

				if (speed < speedCurve[searchMid]) {
					searchHigh = searchMid;
				} else {
					searchLow = searchMid;
				}

			} else {
				searchResult = searchMid;
			}

		}

		return searchResult;

	}

	/**
	 * Edge tests against the flags that the end of the previous updatePhysics saved.
	 */
	private boolean justPressed(int buttonId) {
		return (stateFlags & buttonId) != 0 && (prevStateFlags & buttonId) == 0;
	}

	private boolean justReleased(int flag) {
		return (stateFlags & flag) == 0 && (prevStateFlags & flag) != 0;
	}

	/**
	 * Maps speed to a zone along segmentStarts: -1 when off road, stopped or at zero; 0 up to
	 * segmentStarts[1]; the last index at or above the last start; otherwise the first i whose
	 * interval holds the speed. Example with starts 0, 100, 200, 300: speed 150 gives 1 and 350
	 * gives 3. A negative speed falls into zone 0.
	 */
	private int currentZone() {
		if (offRoad || stopped || speed == 0) {
			return -1;
		}
		if (speed <= segmentStarts[1]) {
			return 0;
		}
		if (speed < segmentStarts[segmentCount - 1]) {
			int r = -1;
			for (int i = 1; i < segmentCount - 1; i++) {
				if (segmentStarts[i] <= speed && segmentStarts[i + 1] >= speed) {
					r = i;
					break;
				}
			}
			return r;
		}
		return segmentCount - 1;
	}

	/**
	 * Runs the active nitro stage. For nitroHoldTimes[stage] the boost is the full nitroBoosts
	 * percentage and fuel burns. It then falls linearly to zero over nitroFadeTimes[stage], after
	 * which nitro switches off. boostLevel is that percentage of the current speed, and
	 * updateMovement adds it to speed when it works out the step.
	 */
	private void updateNitro() {

		if (nitroOn) {

			int duration = nitroHoldTimes[nitroStage] + nitroFadeTimes[nitroStage];

			if (nitroTimer < duration) {

				int ratio = 0;

				if (nitroTimer < nitroHoldTimes[nitroStage]) {

					ratio = nitroBoosts[nitroStage];
					// Spreads nitroCosts[stage] over the hold time. Example: cost 200000 over a
					// hold of 2000 at frameTime 66 burns 6600 per frame.
					int fuelCost = nitroCosts[nitroStage] * GameScreen.frameTime / nitroHoldTimes[nitroStage];

					nitroFuel -= fuelCost;
					// Running dry turns nitro off at once and clamps fuel to zero.
					if (nitroFuel < 0) {
						nitroOn = false;
						nitroTimer = 0;
						nitroStage = -1;
						boostLevel = 0;
						nitroFuel = 0;
					}
					if (nitroFuel < nitroSmooth) {
						nitroSmooth = nitroFuel;
					}
				} else {
					// Example: boost 30, hold 2000, fade 1000 and timer 2500 give 30 - 30*500/1000
					// = 15 percent.
					ratio = nitroBoosts[nitroStage]
							- nitroBoosts[nitroStage] * (nitroTimer - nitroHoldTimes[nitroStage]) / nitroFadeTimes[nitroStage];
				}

				// Example: speed 20000 at 15 percent gives boostLevel 3000.
				boostLevel = speed * ratio / 100;
			} else {
				nitroOn = false;
				nitroTimer = 0;
				nitroStage = -1;
				boostLevel = 0;
			}

			nitroTimer += GameScreen.frameTime;

		} else {
			nitroTimer = 0;
			nitroStage = -1;
			boostLevel = 0;
		}

		// nitroSmooth climbs toward nitroFuel in steps of one sixteenth of the gap measured when
		// the climb began, or when addNitro last reset nitroStep. It drops straight to nitroFuel
		// whenever fuel is lower.
		if (nitroFuel > nitroSmooth) {
			if (nitroStep <= 0) {
				nitroStep = nitroFuel - nitroSmooth >> 4;
			}
			nitroSmooth += nitroStep;
		}

		if (nitroFuel <= nitroSmooth) {
			nitroSmooth = nitroFuel;
			nitroStep = 0;
		}

		// Both bars are in units of GameScreen.fontHeight for a full tank of 1000000. Example:
		// 250000 fuel with fontHeight 16 gives 4.
		nitroGauge = GameScreen.fontHeight * nitroFuel / 1000000;
		nitroHud = GameScreen.fontHeight * nitroSmooth / 1000000;

	}

	/**
	 * Appends one world point for wheel wheelIndex. Attach set 3 gives the wheel's local offset:
	 * positionY is taken against the heading direction and positionX across it, both rotated by
	 * heading. cornerH supplies the height. Nothing is recorded when the model has no set 3
	 * points.
	 */
	private void recordTrail(int wheelIndex) {
		if ((UnitModel.positionX[model.typeIndex] == null ? 0
				: UnitModel.positionX[model.typeIndex][3] == null ? 0
						: UnitModel.positionX[model.typeIndex][3].length) == 0) {
			return;
		}

		int sin = FixedMath.sin(heading);
		int cos = FixedMath.cos(heading);

		sparkX[wheelIndex][trailHead[wheelIndex]] = (short) (posX + ((cos * -UnitModel.positionY[model.typeIndex][3][wheelIndex] >> 12) - (sin
				* UnitModel.positionX[model.typeIndex][3][wheelIndex] >> 12)));

		sparkY[wheelIndex][trailHead[wheelIndex]] = (short) (posY + ((sin * -UnitModel.positionY[model.typeIndex][3][wheelIndex] >> 12) + (cos
				* UnitModel.positionX[model.typeIndex][3][wheelIndex] >> 12)));

		sparkZ[wheelIndex][trailHead[wheelIndex]] = (short) cornerH[wheelIndex];

		// When the head catches the tail, the tail advances and drops the oldest point, so the
		// ring keeps the newest 19.
		trailHead[wheelIndex]++;

		if (trailHead[wheelIndex] == 20) {
			trailHead[wheelIndex] = 0;
		}

		if (trailHead[wheelIndex] == trailTail[wheelIndex]) {

			trailTail[wheelIndex]++;

			if (trailTail[wheelIndex] == 20) {
				trailTail[wheelIndex] = 0;
			}
		}
	}

	/**
	 * The car counts as reversed when its travel direction is more than a quarter turn (1024) from
	 * the road direction, for example a difference of 1500 either way.
	 */
	private void updateReverse() {

		int diff = FixedMath.angleDistance(targetHeading, roadHeading);

		if (diff < 0) {
			diff = -diff;
		}

		reverse = diff > 1024;
	}

	/**
	 * Keeps the rear skid trails alive for 7 calls after a trigger. Triggers are a slide or drift
	 * that newly has slip between 193 and 261 (or under 261 with no steering) above speed 3219,
	 * braking above that speed, or ejectTimer after a landing. Each trigger also refreshes
	 * skidTimerL, which updateEffects uses for dust. The rear trails are wheels 2 and 3, or only
	 * wheel 1 for a dual-body car.
	 */
	private void updateRearSkid(int angleDelta) {

		if (finished) {
			skidTimerB = 0;
			return;
		}

		boolean driftSkid = drifting && ((angleDelta > 193 && angleDelta < 261) || (!hasFlag(2) && !hasFlag(1) && angleDelta < 261))
				&& speed > 3219;
		boolean slideSkid = sliding && (angleDelta > 193 && angleDelta < 261 || (!hasFlag(2) && !hasFlag(1) && angleDelta < 261))
				&& speed > 3219;
		boolean skidWanted = driftSkid || slideSkid;
		if (skidWanted && !lastSkidFlag || hasFlag(8) && speed > 3219 || ejectTimer > 0) {
			if (skidTimerB == 0) {
				skidStartB = true;
			}
			skidTimerB = 7;
			if (skidTimerL == 0) {
				skidStartL = true;
			}
			skidTimerL = 12;
		}

		lastSkidFlag = skidWanted;

		if (skidTimerB > 0) {

			// On a fresh trigger the trails are collapsed to the current corners, so the new mark
			// does not join the old one.
			if (skidStartB) {

				if (!dualBody) {
					resetTrail(2);
					resetTrail(3);
				} else {
					resetTrail(1);
				}

				skidStartB = false;
			}

			int start = dualBody ? 1 : 2;
			int end = dualBody ? 1 : 3;

			for (int i = start; i <= end; i++) {
				// Recording the position lets renderSkidMarks cull trails the car has driven far
				// from.
				ghostXs[i] = posX;
				ghostYs[i] = posY;
				ghostZs[i] = posZ;
				recordTrail(i);
			}

		}

		skidTimerB--;

		if (skidTimerB < 0) {
			skidTimerB = 0;
		}

	}

	/**
	 * Aims at a point three strips ahead (behind when reversed), placed driftOffset/roadWidth of
	 * the way from (getX, getY) toward (getNextX, getNextY). smoothHeading then moves half way
	 * toward the new target on each call.
	 */
	private void updateTargetHeading() {
		int strip = segment + (reverse ? -1 : 1) * 3;
		int x0 = RoadScene.getX(strip);
		int x1 = RoadScene.getNextX(strip);
		int y0 = RoadScene.getY(strip);
		int y1 = RoadScene.getNextY(strip);
		targetHeading = FixedMath.wrapAngle(FixedMath.angle(x0 + (x1 - x0) * driftOffset / RoadScene.roadWidth - posX,
				y0 + (y1 - y0) * driftOffset / RoadScene.roadWidth - posY));
		smoothHeading = FixedMath.interpolateAngle(targetHeading, smoothHeading, 50);
	}

	/**
	 * Front trails (wheels 0 and 1, or only wheel 0 for a dual-body car) run for 7 calls while any
	 * of these holds: a steered slide or drift with slip above 341 above speed 3219, braking above
	 * that speed outside a slide, or a running ejectTimer. Unlike the rear trails, a condition
	 * that keeps holding keeps retriggering them.
	 */
	private void updateFrontSkid(int angleDelta) {

		if (finished) {
			skidTimerR = 0;
			return;
		}

		boolean driftSkid = drifting && (hasFlag(2) || hasFlag(1)) && angleDelta > 341 && speed > 3219;
		boolean slideSkid = sliding && (hasFlag(2) || hasFlag(1)) && angleDelta > 341 && speed > 3219;
		boolean skidWanted = driftSkid || slideSkid || hasFlag(8) && speed > 3219 && !drifting && !sliding || ejectTimer > 0;

		if (skidWanted) {

			if (skidTimerR == 0) {
				skidStartR = true;
			}

			skidTimerR = 7;
		}

		if (skidTimerR > 0) {

			if (skidStartR) {
				if (!dualBody) {
					resetTrail(0);
					resetTrail(1);
				} else {
					resetTrail(0);
				}
				skidStartR = false;
			}

			int end = dualBody ? 0 : 1;

			for (int i = 0; i <= end; i++) {
				ghostXs[i] = posX;
				ghostYs[i] = posY;
				ghostZs[i] = posZ;
				recordTrail(i);
			}
		}

		skidTimerR--;
		if (skidTimerR < 0) {
			skidTimerR = 0;
		}

	}

	/**
	 * Runs once when lifetime reaches zero and turns the car into a retiring wreck. finishTimer
	 * gives updateRetire 20 frames, GameScreen events are raised by carType, and messages are set
	 * when blockingCar is GameScreen.playerCar. The wreck then moves at playerCar's speed. A wreck
	 * hit from the front keeps its heading; otherwise it heads half way between knockAngle and
	 * heading.
	 */
	private void onLifetimeEnd() {
		finishTimer = 20;
		if (carType == 1) {
			GameScreen.eventTimer = 22;
			wheelModel.setCullMode(162);
			if (GameScreen.pursuerCar.active && !GameScreen.pursuerCar.finished) {
				GameScreen.flashStage = 0;
				GameScreen.flashTimer = 60;
				GameScreen.applyStage(25);
			}
		} else {
			// Any car other than carType 1 that ends resets playerCar's lifetime to 350.
			GameScreen.playerCar.lifetime = 350;
			if (carType == 2 && blockingCar == GameScreen.playerCar) {
				GameScreen.eventTimer = 22;
				if (GameScreen.pendingCount > 0 || GameScreen.pendingFlag) {
					GameScreen.flushPending();
				}
				GameScreen.applyStage(5);
				if (dualBody) {
					knockAngle = blockingCar.targetHeading;
				}
			} else if (carType == 4) {
				GameScreen.applyStage(6);
			} else if (carType == 3) {
				GameScreen.applyStage(7);
			}
		}
		// Upward speed for the retire bounce; updateRetire reduces it each frame by
		// frameTime>>4.
		bounceSpeed = carType == 3 ? 30 : dualBody && carType == 2 ? 100 : 60;
		if (GameScreen.tier == 3 && carType == 2 && blockingCar == GameScreen.playerCar) {
			if (gridSlot != 0 && GameScreen.playerCar.gridSlot != 0) {
				GameScreen.messageId = 347;
			} else {
				GameScreen.messageId = 348;
			}
			GameScreen.messageTime = GameScreen.eventTimer + 30;
		} else if (carType != 1 && carType != 3 && blockingCar == GameScreen.playerCar) {
			GameScreen.messageId = 344;
			GameScreen.messageTime = 70;
		}
		if (collisionSide == 1 && (carType != 1 || !stuck)) {
			speed = GameScreen.playerCar.speed;
			targetHeading = heading;
		} else {
			speed = GameScreen.playerCar.speed;
			targetHeading = FixedMath.interpolateAngle(knockAngle, heading, 50);
		}
		if (blockingCar != null && blockingCar.carType == 3 && carType == 1) {
			blockingCar.finished = true;
		}
	}

	/**
	 * Animates a finished car until finishTimer runs out, then deactivates it; at that point
	 * carType 1 restores the wheel cull mode and carType 2 sets GameScreen.pendingState. The wreck
	 * slides along targetHeading while speed falls by 4*frameTime per frame (264 at frameTime 66).
	 * It spins and tumbles in proportion to speed, and rises by bounceSpeed, which falls by
	 * frameTime>>4 per frame (4 at 66), until it meets the ground.
	 */
	private void updateRetire() {
		if (finished) {
			finishTimer--;
			if (finishTimer <= 0) {
				if (carType == 1) {
					wheelModel.setCullMode(160);
				} else if (carType == 2) {
					GameScreen.pendingState = GameScreen.resultState;
				}
				active = false;
			} else {
				// Speeds are stored 8192 times larger than distance per time unit. Example: speed
				// 8192 with frameTime 66 moves 66 units this frame. The same shift is used in
				// updateMovement and for the wheel spin.
				int step = speed * GameScreen.frameTime >> 13;
				if (collisionSide == 1) {
					// A wreck hit from the front moves only a sixteenth as far; instead, its roll
					// and pitch tip it up below.
					step >>= 4;
				}
				int cos = FixedMath.cos(targetHeading);
				int sin = FixedMath.sin(targetHeading);
				posX += step * cos >> 12;
				posY += step * sin >> 12;
				int height = RoadScene.heightAt(posX, posY);
				// -999999 marks a point with no road height, so the last good ground height is
				// kept.
				if (height != -999999) {
					groundHeight = height;
				}
				if (speed > 0) {
					if (carType == 3) {
						// The per-frame spin and tilt are tuned for frameTime 66. Other frame
						// lengths scale them in proportion, so the motion keeps the same rate over
						// time.
						renderYaw += GameScreen.frameTime == GameScreen.FRAME_MS ? speed >> 9 : (speed >> 9) * GameScreen.frameTime / GameScreen.FRAME_MS;
						bodyPitch += GameScreen.frameTime == GameScreen.FRAME_MS ? speed >> 10 : (speed >> 10) * GameScreen.frameTime / GameScreen.FRAME_MS;
						bodyRoll -= GameScreen.frameTime == GameScreen.FRAME_MS ? speed >> 10 : (speed >> 10) * GameScreen.frameTime / GameScreen.FRAME_MS;
					} else {
						renderYaw += GameScreen.frameTime == GameScreen.FRAME_MS ? speed >> 8 : (speed >> 8) * GameScreen.frameTime / GameScreen.FRAME_MS;
						bodyPitch += collisionSide == 2
								? GameScreen.frameTime == GameScreen.FRAME_MS ? speed >> 7 : (speed >> 7) * GameScreen.frameTime / GameScreen.FRAME_MS
								: -(GameScreen.frameTime == GameScreen.FRAME_MS ? speed >> 7 : (speed >> 7) * GameScreen.frameTime / GameScreen.FRAME_MS);
						if (collisionSide == 1) {
							bodyRoll -= GameScreen.frameTime == GameScreen.FRAME_MS ? speed >> 7 : (speed >> 7) * GameScreen.frameTime / GameScreen.FRAME_MS;
						} else {
							bodyRoll -= GameScreen.frameTime == GameScreen.FRAME_MS ? speed >> 10 : (speed >> 10) * GameScreen.frameTime / GameScreen.FRAME_MS;
						}
					}
				}
				if (collisionSide == 1) {
					// Raises the body by half its extent times the sine of roll, then of pitch, so
					// a tumbling body rests on the ground. Taking the absolute value keeps it
					// above the ground whichever way it turns.
					int lift = (UnitModel.extentZ[model.typeIndex] >> 1) * FixedMath.sin(bodyRoll) >> 12;
					posZ = groundHeight + (lift < 0 ? -lift : lift);
					int sway = (UnitModel.extentX[model.typeIndex] >> 1) * FixedMath.sin(bodyPitch) >> 12;
					posZ += sway < 0 ? -sway : sway;
				} else {
					posZ += GameScreen.frameTime == GameScreen.FRAME_MS ? bounceSpeed : bounceSpeed * GameScreen.frameTime / GameScreen.FRAME_MS;
					int lift = (UnitModel.extentZ[model.typeIndex] >> 1) * FixedMath.sin(bodyRoll) >> 12;
					lift = lift < 0 ? -lift : lift;
					// Once the lowest point of the rolled body reaches the ground, the wreck
					// stops.
					if (posZ - lift < groundHeight) {
						posZ = groundHeight + lift;
						speed = 0;
					}
				}
				// A carType 1 wreck also lifts and rolls its blockingCar until that car is back at
				// ground level, where its roll returns to its tilt.
				if (blockingCar != null && carType == 1) {
					blockingCar.posZ += GameScreen.frameTime == GameScreen.FRAME_MS ? bounceSpeed >> 3
							: (bounceSpeed >> 3) * GameScreen.frameTime / GameScreen.FRAME_MS;
					blockingCar.bodyRoll -= GameScreen.frameTime == GameScreen.FRAME_MS ? bounceSpeed - 40
							: (bounceSpeed - 40) * GameScreen.frameTime / GameScreen.FRAME_MS;
					if (blockingCar.posZ < blockingCar.groundHeight) {
						blockingCar.posZ = blockingCar.groundHeight;
						blockingCar.bodyRoll = blockingCar.tilt;
					}
				}
				bounceSpeed -= GameScreen.frameTime >> 4;
				speed -= GameScreen.frameTime * 4;
				if (speed < 0) {
					speed = 0;
				}
			}
		}
	}

	/**
	 * Corners 0 and 1 are placed at heading±halfAngle on a circle of radius halfRadius. Corners 2
	 * and 3 are their mirrors through the centre. In order they run front-left, front-right,
	 * rear-left, rear-right around the box, so sameSideEither receives the points in sequence.
	 */
	private void updateCorners() {
		cornerX[0] = posX + (FixedMath.cos(heading + halfAngle) * halfRadius >> 12);
		cornerY[0] = posY + (FixedMath.sin(heading + halfAngle) * halfRadius >> 12);
		cornerX[1] = posX + (FixedMath.cos(heading - halfAngle) * halfRadius >> 12);
		cornerY[1] = posY + (FixedMath.sin(heading - halfAngle) * halfRadius >> 12);
		cornerX[2] = posX - (cornerX[1] - posX);
		cornerY[2] = posY - (cornerY[1] - posY);
		cornerX[3] = posX - (cornerX[0] - posX);
		cornerY[3] = posY - (cornerY[0] - posY);
	}

	/**
	 * Reads road heights under the four corners and returns true at the first corner with none.
	 * Corners after that one keep their heights from the previous call.
	 */
	private boolean cornerCheck() {
		boolean offTrack = false;
		for (int i = 0; i < 4; i++) {
			cornerH[i] = RoadScene.heightAt(cornerX[i], cornerY[i]);
			if (cornerH[i] == -999999) {
				offTrack = true;
				break;
			}
		}
		return offTrack;
	}

	/**
	 * AI for carType 2. It clears all input flags, then sets steer, throttle or brake flags, or
	 * calls setSpeed directly, based on the strip distance to playerCar. Mode 0 follows the lane
	 * with throttle, or brake late in a race when the lane point is sharply off. Modes 1 and 3
	 * follow the lane at a blended speed, and mode 2 runs beside playerCar. updatePhysics then
	 * applies the flags.
	 */
	private void updateAiChase() {

		clearFlag(-1);

		if (lifetime <= 0) {
			return;
		}

		Car player = GameScreen.playerCar;

		int nextSegment = RoadScene.searchForStrip(segment, 1200, true);

		// These loops wrap the searched strip into 0..stripCount-1.
		while (nextSegment >= RoadScene.stripCount) {
			nextSegment -= RoadScene.stripCount;
		}

		while (nextSegment < 0) {
			nextSegment += RoadScene.stripCount;
		}

		// distance is the shorter of the two directed strip distances, negated when
		// stripDistance(segment, player.segment) is the shorter one.
		int distance = RoadScene.stripDistance(player.segment, segment);
		int backDistance = RoadScene.stripDistance(segment, player.segment);

		if (backDistance < distance) {
			distance = -backDistance;
		}

		boolean spread = !(gridSlot != 0 && player.gridSlot != 0);
		boolean hard = GameScreen.tier == 3 && spread;

		int oldMode = aiMode;

		// Chasing starts only once playerCar is above this share of its top speed: 90/128 by
		// default, 72/128 at level 2 and 78/128 at level 3. Example: topSpeedScaled 40000 gives
		// 28125, 22500 and 24375.
		int minSpeed = GameScreen.playerCar.topSpeedScaled * 90 >> 7;

		int level = GameScreen.fromMenu ? GameScreen.menuLevel : GameScreen.raceLevel;

		if (level == 2) {
			minSpeed = GameScreen.playerCar.topSpeedScaled * 72 >> 7;
		} else if (level == 3) {
			minSpeed = GameScreen.playerCar.topSpeedScaled * 78 >> 7;
		}

		// Above the threshold, and with pursuerCar inactive or distance below -400: mode 1 for
		// distance above 700, 2 from -400 to 700, and 3 below -400. With pursuerCar active only
		// distances below -400 pass, so the mode is then 3 or 0.
		aiMode = player.speed >= minSpeed && !player.finished && (!GameScreen.pursuerCar.active || distance < -400)
				? distance > 5000 ? 1 : distance <= 5000 && distance > 700 ? 1 : distance <= 700 && distance >= -400 ? 2
						: 3
				: 0;
		if (hard && player.speed > minSpeed) {
			aiMode = 2;
		}

		// A mode change restores playerCar's lifetime to 350 while no pursuer is active.
		if (oldMode != aiMode && player.lifetime > 0 && !GameScreen.pursuerCar.active) {
			player.lifetime = 350;
			blockingCar = null;
		}

		switch (aiMode) {

		case 0:
		case 1:
		case 3: {
			int pursuitAngle = FixedMath.angleDistance(FixedMath.angle(
					RoadScene.blendX(laneIndex, nextSegment) - posX,
					RoadScene.blendY(laneIndex, nextSegment) - posY), sliding ? heading : renderYaw);
			// viewRadius is a dead zone: the car steers only when the lane point is further off
			// its yaw than that.
			if (pursuitAngle > viewRadius) {
				setFlag(1);
			}
			if (pursuitAngle < -viewRadius) {
				setFlag(2);
			}
			if (aiMode == 3) {
				// The new speed is a quarter of 3*speed plus a share of playerCar's speed. Example
				// at tier 1: speed 20000 and playerCar at 24000 give (60000 + 24000)/4 = 21000,
				// then clamped to 0..topSpeedScaled.
				int target = GameScreen.tier == 1 ? speed * 3 + (player.speed * 128 >> 7)
						: GameScreen.tier == 2 ? speed * 3 + (player.speed * 150 >> 7)
								: speed * 3 + (player.speed * 30 >> 7);
				target >>= 2;
				if (target > this.topSpeedScaled) {
					target = this.topSpeedScaled;
				}
				if (target < 0) {
					target = 0;
				}
				setSpeed(target);
			} else if (aiMode == 1) {
				int target = 0;
				if (GameScreen.tier != 0) {
					target = speed * 3 + (player.speed * 85 >> 7);
				} else if (level == 2) {
					target = speed * 3 + (player.speed * 87 >> 7);
				} else {
					target = speed * 3 + (player.speed * 99 >> 7);
				}
				target >>= 2;
				if (target > this.topSpeedScaled) {
					target = this.topSpeedScaled;
				}
				if (target < 0) {
					target = 0;
				}
				setSpeed(target);
			} else {
				setFlag(lapCount > 3 && (pursuitAngle > 330 || pursuitAngle < -330) ? 8 : 4);
			}
			break;
		}
		case 2: {
			int targetAngle;
			// With spread set, the car aims two grid widths from playerCar's lane offset, toward
			// the road middle. Otherwise it follows its own lane.
			if (spread) {
				laneOffset = player.laneOffset < RoadScene.roadWidth >> 1 ? player.laneOffset + gridW * 2
						: player.laneOffset - gridW * 2;
				int x0 = RoadScene.getX(nextSegment);
				int x1 = RoadScene.getNextX(nextSegment);
				int y0 = RoadScene.getY(nextSegment);
				int y1 = RoadScene.getNextY(nextSegment);
				targetAngle = FixedMath.wrapAngle(FixedMath.angle(x0 + (x1 - x0) * laneOffset / RoadScene.roadWidth - posX,
						y0 + (y1 - y0) * laneOffset / RoadScene.roadWidth - posY));
			} else {
				targetAngle = FixedMath.angle(
						RoadScene.blendX(laneIndex, nextSegment) - posX,
						RoadScene.blendY(laneIndex, nextSegment) - posY);
			}

			int pursuitAngle = FixedMath.angleDistance(targetAngle, sliding ? heading : renderYaw);

			// No steering while bumped, or while playerCar is drifting or sliding.
			if (bumpTimer <= 0 && !player.drifting && !player.sliding) {
				if (pursuitAngle > viewRadius) {
					setFlag(1);
				}
				if (pursuitAngle < -viewRadius) {
					setFlag(2);
				}
			}

			// side compares the bearing to playerCar with the road direction turned a quarter. Its
			// sign tells which side of the line across the road through this car playerCar is on.
			// Its size adds 300/256 per unit to the speed difference; for example, 64 adds 75.
			int side = FixedMath.angleDistance(
					FixedMath.addAngles(RoadScene.stripAngle[segment], 1024),
					FixedMath.wrapAngle(
							FixedMath.angle(player.posX - posX, player.posY - posY)));
			int sideSign = side < 0 ? -1 : 1;

			int target = speed;

			if (sideSign < 0 && hard) {
				target = player.speed - ((side < 0 ? -side : side) * 300 >> 8);
			}

			if (sideSign > 0) {
				// At tier 0 the base is 114 percent of playerCar's speed.
				target = GameScreen.tier == 0
						? player.speed * 114 / 100 + ((side < 0 ? -side : side) * 300 >> 8)
						: player.speed + ((side < 0 ? -side : side) * 300 >> 8);
			}

			setSpeed(target);
			break;
		}
		}

		// Every 50 race frames the dead zone is redrawn between 66 and 176.
		if (GameScreen.raceFrames - lastViewTime >= 50L) {
			viewRadius = FixedMath.randomBetween(66, 176);
			lastViewTime = GameScreen.raceFrames;
		}

	}

	/**
	 * carType 3 steers itself: heading and renderYaw move 80 percent of the way toward the lane
	 * point that searchForStrip finds 1200 along its travel direction. updatePhysics returns right
	 * after this call, so it never changes this car's speed.
	 */
	private void updateRunner() {
		if (lifetime <= 0) {
			return;
		}

		int nextSegment = RoadScene.searchForStrip(segment, 1200, !reverse);

		while (nextSegment >= RoadScene.stripCount) {
			nextSegment -= RoadScene.stripCount;
		}

		while (nextSegment < 0) {
			nextSegment += RoadScene.stripCount;
		}

		// nextSegment is reused here to hold an angle.
		nextSegment = FixedMath.angle(
				RoadScene.blendX(laneIndex, nextSegment) - posX,
				RoadScene.blendY(laneIndex, nextSegment) - posY);

		targetHeading = FixedMath.interpolateAngle(targetHeading, nextSegment, 80);
		heading = targetHeading;
		renderYaw = heading;
	}

	/**
	 * Idle AI: clears all flags, stamps GameScreen.timeStamp, and deactivates the car once the
	 * signed strip distance to playerCar falls below -1000.
	 */
	private void updateAiFollow() {

		clearFlag(-1);

		if (lifetime <= 0) {
			return;
		}

		GameScreen.timeStamp = GameScreen.raceFrames;

		Car player = GameScreen.playerCar;

		int distance = RoadScene.stripDistance(player.segment, segment);
		int backDistance = RoadScene.stripDistance(segment, player.segment);

		if (backDistance < distance) {
			distance = -backDistance;
		}

		if (distance < -1000) {
			active = false;
		}

	}

	/**
	 * AI for carType 4. While not ahead of playerCar by lapPosition, it aims at a point 600 past
	 * playerCar, two grid widths toward the road middle. While ahead, aiIdleTime grows by
	 * FRAME_MS, and at 2000 it sets aiMode to 50. aiMode then counts down once per call; while it
	 * is above zero the car aims straight at playerCar, and a bump resets it to 0.
	 */
	private void updateAiPursue() {

		if (stopped) {
			updateAiFollow();
		} else {

			int nextSegment = 0;

			int distance = 0;

			int offsetY = 0;

			clearFlag(-1);

			if (lifetime <= 0) {
				return;
			}

			GameScreen.timeStamp = GameScreen.raceFrames;

			Car player = GameScreen.playerCar;

			if (lapPosition <= player.lapPosition) {
				nextSegment = RoadScene.searchForStrip(player.segment, 600, true);

				if (player.laneOffset < RoadScene.roadWidth >> 1) {
					laneOffset = player.laneOffset + gridW * 2;
				} else {
					laneOffset = player.laneOffset - gridW * 2;
				}
			} else if (aiMode == 0) {
				aiIdleTime += GameScreen.FRAME_MS;
				if (aiIdleTime >= 2000) {
					aiIdleTime = 0;
					aiMode = 50;
				}
			}

			while (nextSegment >= RoadScene.stripCount) {
				nextSegment -= RoadScene.stripCount;
			}
			while (nextSegment < 0) {
				nextSegment += RoadScene.stripCount;
			}

			aiMode--;

			if (aiMode <= 0) {
				aiMode = 0;
				int x0 = RoadScene.getX(nextSegment);
				int x1 = RoadScene.getNextX(nextSegment);
				int y0 = RoadScene.getY(nextSegment);
				int y1 = RoadScene.getNextY(nextSegment);
				distance = x0 + ((x1 - x0) * laneOffset / RoadScene.roadWidth) - posX;
				offsetY = y0 + ((y1 - y0) * laneOffset / RoadScene.roadWidth) - posY;
			} else {
				distance = player.posX - posX;
				offsetY = player.posY - posY;
			}

			nextSegment = FixedMath.wrapAngle(FixedMath.angle(distance, offsetY));
			int yaw = sliding ? heading : renderYaw;
			distance = FixedMath.angleDistance(nextSegment, yaw);

			// The steering dead zone here is a fixed 100.
			if (bumpTimer <= 0) {
				if (distance > 100) {
					setFlag(1);
				}
				if (distance < -100) {
					setFlag(2);
				}
			} else {
				aiMode = 0;
			}

			distance = FixedMath.angleDistance(
					FixedMath.addAngles(RoadScene.stripAngle[segment], 1024),
					FixedMath.wrapAngle(
							FixedMath.angle((player.posX - posX), (player.posY - posY))));

			nextSegment = distance < 0 ? -1 : 1;

			// Speed tracks playerCar's: 2000 lower when the side sign is negative or playerCar's
			// nitroStage is 1 or more, and 2000 higher when the sign is positive. The positive
			// test comes last, so it wins.
			int target = speed;

			if (nextSegment < 0) {

				target = player.speed - 2000;
			}

			if (player.nitroStage >= 1) {
				target = GameScreen.playerCar.speed - 2000;
			}
			if (nextSegment > 0) {
				target = GameScreen.playerCar.speed + 2000;
			}

			setSpeed(target);

			distance = RoadScene.stripDistance(player.segment, segment);
			nextSegment = RoadScene.stripDistance(segment, player.segment);

			if (nextSegment < distance) {
				distance = -nextSegment;
			}

			// Falling more than 2000 behind deactivates the car.
			if (distance < -2000) {
				active = false;
			}

		}

	}

	// Pushes the car back onto the road when a corner has left it.
	private void recoverOffTrack() {
		// stuck also tells resolveCarHit which car takes the push. carType 3 is never pushed back.
		stuck = cornerCheck();
		if (stuck && carType != 3) {
			// Eases speed a 128th of the way toward half top speed each frame. Example: 40000 with
			// half top 20000 becomes 39843.
			int halfTop = topSpeedScaled >> 1;
			if (speed > halfTop) {
				setSpeed(speed * 127 + halfTop >> 7);
			}
			hitModel = null;
			if (blockingCar != GameScreen.playerCar) {
				blockingCar = null;
			}
			if (carType == 4) {
				aiMode = 0;
			}
			boostLevel = 0;
			nitroOn = false;
			skidding = false;
			knockSpeed = 0;
			int wallHeading = roadHeading;
			if (reverse) {
				wallHeading = FixedMath.wrapAngle(roadHeading - 2048);
			}
			int penalty = 0;
			if (carType == 1) {
				penalty = 350;
			} else if (carType == 2) {
				penalty = 150;
			} else if (carType == 4) {
				penalty = 100;
			}
			boolean headOn = false;
			// Scraping at under 880 from the wall direction turns the car half way toward it. 880
			// or more counts as head-on and stops the car dead.
			int angleOff = FixedMath.subtractAngles(targetHeading, wallHeading);
			if (!drifting) {
				if ((angleOff < 0 ? -angleOff : angleOff) < 880) {
					if (GameScreen.state != 3) {
						targetHeading = FixedMath.interpolateAngle(wallHeading, targetHeading, 50);
						heading = FixedMath.interpolateAngle(targetHeading, heading, 50);
						displayHeading = heading;
					}
				} else {
					headOn = true;
					collisionSide = speed > 0 ? 1 : 8;
					if (carType != 1) {
						// The head-on penalty scales with speedZone against half the zone count;
						// for example, zone 3 of 6 with penalty 100 costs 100. carType 1 loses
						// nothing here.
						lifetime -= speedZone * penalty / (segmentCount >> 1);
					}
					setSpeed(0);
					clearFlag(196);
					stopped = true;
					heading = targetHeading;
					displayHeading = heading;
					lateralSpeed = 0;
					lateralSpeedOut = 0;
					pitchBias = -55;
				}
			} else {
				// A drifting car keeps its drift and gets a nudge of 150, which updateDrive spends
				// moving driftOffset toward the middle of the road. It also resets steering to
				// neutral at 1024.
				driftTimer = 150;
				steerLimit = 1024;
				steerValue = 1024;
			}
			int ahead = RoadScene.searchForStrip(segment, 400, !reverse);
			while (ahead >= RoadScene.stripCount) {
				ahead -= RoadScene.stripCount;
			}
			while (ahead < 0) {
				ahead += RoadScene.stripCount;
			}
			// The push is perpendicular to the road direction averaged between this strip and the
			// one 400 further along. Its sign depends on which side of the averaged midpoint the
			// car is on, and knockAngle points the opposite way.
			int midX = RoadScene.getMidX(segment) + RoadScene.getMidX(ahead) >> 1;
			int midY = RoadScene.getMidY(segment) + RoadScene.getMidY(ahead) >> 1;
			int roadAngle = FixedMath.interpolateAngle(roadHeading, RoadScene.stripAngle[ahead], 50);
			int pushAngle;
			if (FixedMath.angleDistance(FixedMath.angle(posX - midX, posY - midY), roadAngle) < 0) {
				if (!headOn) {
					collisionSide = 2;
				}
				pushAngle = FixedMath.addAngles(roadAngle, 1024);
			} else {
				if (!headOn) {
					collisionSide = 4;
				}
				pushAngle = FixedMath.subtractAngles(roadAngle, 1024);
			}
			knockAngle = FixedMath.addAngles(pushAngle, 2048);
			int clearance = probeClearance(pushAngle);
			// A carType 2 car pushed off the road while its blockingCar is playerCar loses
			// lifetime by depth. A clearance of 70 or more ends it; less costs clearance*5*|sin
			// angleOff|>>12, so 40 at a quarter-turn angle costs 200.
			if (!headOn && clearance > 20 && carType == 2 && blockingCar == GameScreen.playerCar) {
				if (clearance >= 70) {
					lifetime -= 10000;
				} else {
					int sin = FixedMath.sin(angleOff);
					lifetime -= clearance * 5 * (sin < 0 ? -sin : sin) >> 12;
				}
			}
			// Moves the car by the probed clearance, then recomputes its corners and heights.
			posX += clearance * FixedMath.cos(pushAngle) >> 12;
			posY += clearance * FixedMath.sin(pushAngle) >> 12;
			updateCorners();
			cornerCheck();
			int found = RoadScene.findCrossingAhead(posX, posY);
			int strip = 0;
			// Halving the crossing result gives the strip, as in updateMovement.
			if (found >= 0) {
				strip = found >> 1;
				segment = strip;
				roadHeading = RoadScene.stripAngle[strip];
			}
			int height = -999999;
			for (int i = 0; i < 4; i++) {
				if (cornerH[i] != -999999) {
					height = cornerH[i];
					break;
				}
			}
			// If every corner is still off the road, the car is placed at the strip's point, and
			// that point's height then fills any missing corner.
			if (height == -999999) {
				posX = RoadScene.getX(strip);
				posY = RoadScene.getY(strip);
				height = RoadScene.heightAt(posX, posY);
			}
			for (int i = 0; i < 4; i++) {
				if (cornerH[i] == -999999) {
					cornerH[i] = height;
				}
			}
		}
	}

	private void updateBlink() {
		// The level ping-pongs between 0 and 500. renderLights turns it into a 0..20 scale for
		// alternating lights.
		blinkLevel += blinkDir * GameScreen.frameTime;
		if (blinkLevel < 0) {
			blinkLevel = 0;
			blinkDir = 1;
		}
		if (blinkLevel > 500) {
			blinkLevel = 500;
			blinkDir = -1;
		}
	}

	/**
	 * Creates the body, wheel and extra body models for carIndex, reading mesh data only for
	 * meshes not yet loaded, and picks sprite blend values from the palette selection.
	 */
	final public void loadModels() {

		int modelIndex = modelTable[carIndex][0];

		this.model = new UnitModel();
		this.model.loadMesh(modelIndex,
				UnitModel.isLoaded(modelIndex) ? null : GameScreen.readResourceEntry(modelIndex, false));

		if (carType == 1) {
			// carType 1 uses the palette selection directly, plus one when itemValue is 1.
			int blend = GameScreen.paletteSelection;
			if (GameScreen.itemValue == 1) {
				blend++;
			}
			this.model.sprite.setBlend(blend);
			this.model.sprite.flags = (byte) (this.model.sprite.flags | 2);
			if (!Config.lowDetail) {
				this.model.sprite.flags = (byte) (this.model.sprite.flags | 4);
			}
		}

		if (carType == 2) {

			int boss = -1;

			switch (carIndex) {
			case 0:
				boss = 0;
				break;
			case 10:
			case 5:
			case 2:
			case 6:
				boss = 2;
				break;
			case 3:
				boss = 6;
				break;
			case 7:
				boss = 0;
				break;
			}

			int blend = 0;

			// carType 2 shifts the palette by 2, or by 4 when it matches the value listed for its
			// carIndex, and wraps it by finishLap. Example: selection 3 with finishLap 4 gives 5,
			// which wraps to 1. When finishLap is below 4 the blend stays 0.
			if (GameScreen.finishLap >= 4) {
				if (boss != -1 && GameScreen.paletteSelection == boss) {
					blend = GameScreen.paletteSelection + 4;
				} else {
					blend = GameScreen.paletteSelection + 2;
				}
				while (blend >= GameScreen.finishLap) {
					blend -= GameScreen.finishLap;
				}
				while (blend < 0) {
					blend += GameScreen.finishLap;
				}
			}

			if (GameScreen.itemValue == 1) {
				blend++;
			}

			this.model.sprite.setBlend(blend);
			if (!Config.lowDetail) {
				this.model.sprite.flags = (byte) (this.model.sprite.flags | 4);
			}
		}

		// For carType 1 the wheel blend is twice column 2 of GameScreen.carSpecs for
		// GameScreen.carIndex, plus one when itemValue is 1.
		if (modelTable[carIndex][1] > 0) {
			modelIndex = modelTable[carIndex][1];
			this.wheelModel = new UnitModel(model);
			this.wheelModel.loadMesh(modelIndex,
					UnitModel.isLoaded(modelIndex) ? null : GameScreen.readResourceEntry(modelIndex, false));
			wheelModel.sprite.texture.setWrapping(240, 240);
			if (carType == 1) {
				this.wheelModel.sprite.setBlend(
						2 * GameScreen.carSpecs[GameScreen.carIndex][2] + (GameScreen.itemValue == 1 ? 1 : 0));
			}
		}

		// Dual-body cars get two extra meshes, the second loaded with the first one's sprite.
		// render shows one or the other depending on steerAngle.
		if (dualBody) {
			this.crashModel = new UnitModel(this.model);
			this.crashModel.loadMesh(182,
					UnitModel.isLoaded(182) ? null : GameScreen.readResourceEntry(182, false));

			this.crashModel2 = new UnitModel();

			this.crashModel2.loadMeshWithSprite(183, UnitModel.isLoaded(183) ? null
					: GameScreen.readResourceEntry(183, false), this.crashModel.sprite);

			switch (carIndex) {
			case 2:
				this.crashModel.sprite.setBlend(frameOffsetsA[this.model.sprite.blend / 2]);
				break;
			case 6:
				this.crashModel.sprite.setBlend(frameOffsetsB[this.model.sprite.blend / 2]);
				break;
			case 11:
				this.crashModel.sprite.setBlend(carType == 1 ? 5 : 0);
				break;
			}

		} else if (this.carIndex == 7) {
			this.crashModel = new UnitModel(this.model);
			if (!UnitModel.isLoaded(185)) {
				this.crashModel.loadMesh(185, GameScreen.readResourceEntry(185, false));
			} else {
				this.crashModel.loadMesh(185, null);
			}
		} else {
			this.crashModel = null;
		}

		// Only carType 1 at tier 3 gets a spoiler model, which renderLights draws at each light
		// point.
		if (carType == 1 && GameScreen.tier == 3) {
			this.spoilerModel = new UnitModel();
			if (!UnitModel.isLoaded(187)) {
				spoilerModel.loadMesh(187, GameScreen.readResourceEntry(187, false));
			} else {
				spoilerModel.loadMesh(187, null);
			}
		}

	}

	/**
	 * Puts the car at rest on segment's lane point and resets motion, slide, nitro and effect
	 * state. Then, by carType, it records the grid slot, moves to the grid, moves to lane 6 facing
	 * the other way, or stays inactive. stopped is set before currentZone runs, so speedZone
	 * starts at -1.
	 */
	final public void spawnAtSegment(int segment) {

		this.segment = segment;

		laneIndex = carType == 1 ? 3 : this.model.typeIndex == 1 ? 5 : 5;

		posX = RoadScene.blendX(laneIndex, this.segment);
		posY = RoadScene.blendY(laneIndex, this.segment);
		posZ = RoadScene.blendZ(laneIndex, this.segment);
		groundHeight = posZ;

		updateCorners();
		cornerCheck();

		lastX = posX;
		lastY = posY;
		lastZ = posZ;

		targetHeading = RoadScene.stripAngle[this.segment];
		smoothHeading = targetHeading;
		heading = targetHeading;
		displayHeading = heading;
		skidding = false;
		steerDir = 0;
		lateralSpeed = 0;
		lateralSpeedOut = 0;
		renderYaw = targetHeading;
		lifetime = 350;
		active = true;
		finished = false;
		reverse = false;
		offRoad = false;
		stopped = true;
		speed = 0;
		prevSpeed = 0;
		speedZone = currentZone();
		prevSpeedZone = speedZone;
		sliding = false;
		slideStage = 0;
		drifting = false;
		stateFlags = 0;
		prevStateFlags = 0;
		distAccum = 0L;
		tilt = 0;
		prevTilt = 0;
		rollBias = 0;
		prevRollBias = 0;
		pitchBias = 0;
		prevPitchBias = 0;
		bodyRoll = 0;
		bodyPitch = 0;
		steerAngle = 0;
		// carType 1 at tier 3 starts with a full tank of 1000000; every other car starts with a
		// quarter.
		if (carType == 1 && GameScreen.tier == 3) {
			nitroFuel = 1000000;
			nitroSmooth = 1000000;
		} else {
			nitroFuel = 250000;
			nitroSmooth = 250000;
		}
		nitroTimer = 0;
		nitroOn = false;
		nitroGauge = GameScreen.fontHeight * nitroFuel / 1000000;
		nitroHud = GameScreen.fontHeight * nitroSmooth / 1000000;
		boostLevel = 0;
		nitroStage = -1;
		nitroSmooth = nitroFuel;
		nitroStep = 0;
		nitroGauge = -1;
		nitroFlash = 0;
		crashed = false;
		ejectTimer = 0;
		dustTimer = 0;
		skidTimerL = 0;
		skidTimerR = 0;
		skidTimerB = 0;
		scrapeTimer = 0;
		skidStartL = true;
		skidStartR = true;
		skidStartB = true;
		lastSkidFlag = false;
		lastOffRoadFlag = false;
		lastSkiddingFlag = false;

		for (int i = 0; i < 2; i++) {
			if (dustTrail[i] != null) {
				dustTrail[i].setParticleCount(6);
				dustTrail[i].suspended = false;
			}
		}

		displaySpeed = 0;
		prevStateFlags = 0;
		clearFlag(-1);

		if (carType == 1) {
			setFlag(4);
		}

		if (carType == 2 || carType == 4) {
			viewRadius = FixedMath.randomBetween(66, 176);
			lastViewTime = GameScreen.raceFrames;
		}
		if (carType == 1) {
			GameScreen.shakeTime = 0L;
			gridSlot = GameScreen.levelIndex;
		} else if (carType == 2) {
			spawnOnGrid(GameScreen.levelIndex - 1, true);
		} else if (carType == 3) {
			spawnAtLane(6, true);
		} else if (carType == 4) {
			active = false;
		}

		GameScreen.bumpCount = 0;
		blockingCar = null;
		hitModel = null;
		if (carType == 1) {
			wheelModel.setCullMode(160);
		}

	}

	/**
	 * Scales the loaded stats by percentages. Example: speedPct 10 lifts topSpeedScaled 40000 to
	 * 44000 and the last zone start by 5 percent, and zoneLengthPct 20 lengthens every zone by a
	 * fifth. setup builds speedCurve from these values, so tuning applied after setup does not
	 * reach the curve.
	 */
	final public void applyTuning(int speedPct, int zoneLengthPct, int enginePct, int handlingPct) {
		topSpeedScaled = topSpeedScaled * (100 + speedPct) / 100;
		// The last zone start grows by only half of speedPct. Calling applyTuning twice compounds
		// every scaling, so it should run once per load.
		segmentStarts[segmentCount - 1] = segmentStarts[segmentCount - 1] * (100 + speedPct / 2) / 100;
		// engineScale is rebuilt from brakePower, since 10730*1000/brakePower, scaled by enginePct, and
		// then turned back the other way. Example: with brakePower 10730, engineScale is 1000;
		// enginePct 20 makes it 1200, and brakePower becomes 8941. The division by brakePower fails if
		// brakePower is zero.
		engineScale = 10730 * 1000 / brakePower;
		engineScale = engineScale * (100 + enginePct) / 100;
		brakePower = 10730 * 1000 / engineScale;
		for (int i = 0; i < segmentCount; i++) {
			segmentLengths[i] = segmentLengths[i] * (100 + zoneLengthPct) / 100;
		}
		// Handling uses half of handlingPct; for example, 20 scales the roadWidths, boost
		// threshold and boost rate tables by 10 percent.
		handlingPct /= 2;
		for (int i = 0; i < segmentCount; i++) {
			roadWidths[i] = roadWidths[i] * (100 + handlingPct) / 100;
		}
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < segmentCount; j++) {
				boostThresholds[i][j] = boostThresholds[i][j] * (100 + handlingPct) / 100;

			}
		}
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < segmentCount; j++) {
				boostRates[i][j] = boostRates[i][j] * (100 + handlingPct) / 100;

			}
		}
		for (int i = 0; i < segmentCount; i++) {
			// Drift rates move against the other handling values, shrinking by a quarter of the
			// original handlingPct.
			driftRates[i] = driftRates[i] * (100 - handlingPct / 2) / 100;
		}
	}

	/**
	 * Places the car on the strip that searchForStrip finds from playerCar's strip: 11000 or 7500
	 * away depending on Config.highSpeed, or a quarter of that at strip 2 on lap 0, in the
	 * direction given by ahead. lapCount copies playerCar's, adjusted when the search wrapped past
	 * strip 0.
	 */
	final public void spawnOnGrid(int slot, boolean ahead) {

		gridSlot = slot;

		int segIdx = GameScreen.playerCar.segment;
		int gap = Config.highSpeed ? 12000 : 8500;
		gap -= 1000;

		segIdx = RoadScene.searchForStrip(segIdx,
				GameScreen.playerCar.segment == 2 && GameScreen.playerCar.lapCount == 0 ? gap / 4 : gap, ahead);

		posX = RoadScene.getX(segIdx);
		posY = RoadScene.getY(segIdx);
		posZ = RoadScene.getZ(segIdx);
		groundHeight = posZ;

		targetHeading = RoadScene.stripAngle[segIdx];
		smoothHeading = targetHeading;
		displayHeading = targetHeading;
		heading = targetHeading;
		renderYaw = targetHeading;

		bodyRoll = 0;
		bodyPitch = 0;
		skidding = false;
		// Lifetime is 150 when both grid slots are nonzero, otherwise 450.
		lifetime = gridSlot != 0 && GameScreen.playerCar.gridSlot != 0 ? 150 : 450;
		finished = false;
		active = true;
		stopped = false;
		crashed = false;
		segment = segIdx;
		lastSegment = segIdx;

		// Placed ahead, the car starts at 90/128 of playerCar's speed; placed behind, at 90/128 of
		// its top speed.
		if (ahead) {
			setSpeed(GameScreen.playerCar.speed * 90 >> 7);
			lapCount = segment < GameScreen.playerCar.segment ? GameScreen.playerCar.lapCount + 1
					: GameScreen.playerCar.lapCount;
		} else {
			setSpeed(GameScreen.playerCar.topSpeedScaled * 90 >> 7);
			lapCount = segment > GameScreen.playerCar.segment ? GameScreen.playerCar.lapCount - 1
					: GameScreen.playerCar.lapCount;
		}

	}

	/**
	 * Draws each wheel's trail as a ribbon from trailTail to trailHead, skipping trails more than
	 * 1000 units from the car (squared distance 1000000).
	 */
	final public void renderSkidMarks(Graphics3D g3d) {

		int trailCount = UnitModel.positionX[this.model.typeIndex] == null ? 0
				: UnitModel.positionX[this.model.typeIndex][3] == null ? 0
						: UnitModel.positionX[this.model.typeIndex][3].length;

		if (trailCount == 0) {
			return;
		}

		for (int i = 0; i < trailCount; i++) {

			int distx = this.posX - this.ghostXs[i];

			int disty = this.posY - this.ghostYs[i];

			int distz = this.posZ - this.ghostZs[i];

			if (distx * distx + disty * disty + distz * distz > 1000000) {
				continue;
			}

			TrailRenderer.renderRibbon(g3d, this.trailTail[i], this.trailHead[i], this.sparkX[i], this.sparkY[i],
					this.sparkZ[i], 20, 0x444444);

		}
	}

	/**
	 * Clamps only at the top, so negative speeds pass through. Resetting distAccum and speedIndex
	 * makes the throttle continue along speedCurve from the new speed.
	 */
	final public int setSpeed(int speed) {
		if (speed > topSpeedScaled) {
			speed = topSpeedScaled;
		}
		distAccum = 0L;
		speedIndex = speedIndexOf(speed);
		this.speed = speed;
		return speedIndex;
	}

	/**
	 * Decodes the body mesh's attach points once, so later reads of UnitModel.positionX for this
	 * type find them.
	 */
	final public void preload() {
		int modelIndex = modelTable[carIndex][0];
		if (UnitModel.positionX[modelIndex] == null) {
			UnitModel.decodeAttachPoints(modelIndex, GameScreen.readResourceEntry(modelIndex, false));
		}
	}

	/**
	 * Places the car in the given lane, 7500 or 11000 along from playerCar's strip; reverse turns
	 * it half way round. speed is written directly, so speedIndex and distAccum are not updated.
	 */
	final public void spawnAtLane(int lane, boolean reverse) {
		int segIdx = GameScreen.playerCar.segment;
		int gap = Config.highSpeed ? 12000 : 8500;
		gap -= 1000;
		segIdx = RoadScene.searchForStrip(segIdx, gap, true);
		this.laneIndex = lane;
		posX = RoadScene.blendX(this.laneIndex, segIdx);
		posY = RoadScene.blendY(this.laneIndex, segIdx);
		posZ = RoadScene.blendZ(this.laneIndex, segIdx);
		groundHeight = posZ;
		targetHeading = RoadScene.stripAngle[segIdx] + (reverse ? 2048 : 0);
		heading = targetHeading;
		renderYaw = targetHeading;
		bodyRoll = 0;
		bodyPitch = 0;
		skidding = false;
		lifetime = 5;
		finished = false;
		active = true;
		crashed = false;
		this.reverse = reverse;
		segment = segIdx;
		speed = 9080;
	}

	/**
	 * While racing (state 2), draws a scaled spark sprite at each light attach point in set 2. The
	 * first is scaled 20 - lightScale and the rest lightScale, so they pulse in turn: blinkLevel
	 * 100 gives 16 and 4. The spoiler is also posed and drawn at each point.
	 */
	final public void renderLights(Graphics3D g3d) {

		if (!active) {
			return;
		}

		float lightScale = 20.0f * blinkLevel / 500.0f;
		int lightCount = UnitModel.positionX[this.model.typeIndex] == null ? 0
				: UnitModel.positionX[this.model.typeIndex][2] == null ? 0
						: UnitModel.positionX[this.model.typeIndex][2].length;

		for (int i = 0; i < lightCount; i++) {

			Transform temp = FixedMath.tempTransform;

			this.model.getAttachTransform(temp, 2, i, true, true);

			if (this.spoilerModel != null) {
				spoilerModel.setEulerPose(UnitModel.lastX, UnitModel.lastY, UnitModel.lastZ, renderYaw - 2048,
						-bodyRoll, -bodyPitch);
				spoilerModel.draw(g3d);
			}

			if (!finished && GameScreen.state == 2) {
				this.sparkSprite.transform.set(temp);
				this.sparkSprite.transform.postScale(1.0f, i == 0 ? 20 - lightScale : lightScale, i == 0 ? 20 - lightScale : lightScale);
				this.sparkSprite.renderAt(g3d, 0, i);
			}
		}

	}

	/**
	 * Reads this car's handling from a byte stream in a fixed order, so every read, including the
	 * discarded ones, must stay in place. carType 3 reads only its grid size, and carType 4 has no
	 * camera block. Speeds are scaled by 227*26/55 (100 becomes 10730), the per-zone tables by 11,
	 * and the first two nitro times by 1000.
	 */
	final public void loadSettings(byte[] stream) {
		GameScreen.setStreamData(stream);

		gridW = GameScreen.readInt();
		gridH = GameScreen.readInt();

		if (carType == 3) {
			GameScreen.clearBuffer();
			return;
		}

		if (carType != 4) {

			cameraDistanceMin = GameScreen.readInt();
			paramB = GameScreen.readInt();
			paramC = GameScreen.readInt();
			paramD = GameScreen.readInt();
			cameraDistanceMax = GameScreen.readInt();

			GameScreen.readInt();
			paramF = GameScreen.readInt();
		}

		GameScreen.readInt();
		GameScreen.readInt();
		GameScreen.readInt();
		GameScreen.readInt();

		engineScale = GameScreen.readInt();
		topSpeedScaled = GameScreen.readInt() * 227 * 26 / 55;
		brakePower = GameScreen.readInt() * 227 * 26 / 55;
		reverseLimit = GameScreen.readInt() * 227 * 26 / 55;
		reverseAccel = GameScreen.readInt() * 227 * 26 / 55;
		rollDamp = (int) (GameScreen.readFloat() * 11.0f);
		pitchDamp = (int) (GameScreen.readFloat() * 11.0f);
		yawDamp = (int) (GameScreen.readFloat() * 11.0f);
		segmentCount = GameScreen.readInt();
		segmentLengths = GameScreen.readIntArray();
		segmentStarts = GameScreen.readIntArray();
		for (int i = 0; i < segmentCount; i++) {
			segmentStarts[i] = segmentStarts[i] * 227 * 26 / 55;
		}
		roadWidths = GameScreen.readIntArray();
		for (int i = 0; i < segmentCount; i++) {
			roadWidths[i] = roadWidths[i] * 11;
		}

		boostThresholds = GameScreen.readIntMatrix();
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < segmentCount; j++) {
				boostThresholds[i][j] = boostThresholds[i][j] * 11;
			}
		}
		turnRates = GameScreen.readIntArray();
		boostRates = GameScreen.readIntMatrix();
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < segmentCount; j++) {
				boostRates[i][j] = boostRates[i][j] * 11;
			}
		}
		driftRates = GameScreen.readIntArray();
		maxSpeeds = GameScreen.readIntArray();
		for (int i = 0; i < segmentCount; i++) {
			maxSpeeds[i] = maxSpeeds[i] * 11;
		}
		topSpeed = GameScreen.readInt() * 227 * 26 / 55;
		driftDuration = GameScreen.readInt() * 100;
		driftRecovery = GameScreen.readInt() * 100;
		accelRate = GameScreen.readInt();
		decelRate = GameScreen.readInt();
		nitroBoosts = GameScreen.readIntArray();
		nitroHoldTimes = GameScreen.readIntArray();
		for (int i = 0; i < 2; i++) {
			nitroHoldTimes[i] = nitroHoldTimes[i] * 1000;
		}
		nitroFadeTimes = GameScreen.readIntArray();
		for (int i = 0; i < 2; i++) {
			nitroFadeTimes[i] = nitroFadeTimes[i] * 1000;
		}
		nitroCosts = GameScreen.readIntArray();
		GameScreen.readInt();

		GameScreen.clearBuffer();

	}

	/**
	 * Allocates the sprites and particle effects that render and updateEffects use, by carType.
	 * dustTrail entries exist only with Config.extraEffects, matching the check in updateEffects.
	 */
	final public void createEffects() {
		if (carType == 2 || carType == 1) {
			shadowSprite = new AnimatedSprite(8, 0);
			shadowSprite.trackTarget = false;
		}

		if (carType == 3 && GameScreen.itemValue == 1) {
			smokeSprite = new AnimatedSprite(10, 1);
			smokeSprite.sprite.setColor(0xcc000000);
		}

		if (carType == 4) {
			sparkSprite = new AnimatedSprite(11, 8);
			sparkSprite.sprite.setColor(0xcc000000);
		} else if (carType == 1 && GameScreen.tier == 3) {
			sparkSprite = new AnimatedSprite(12, 0);
			sparkSprite.sprite.setColor(0xcc000000);
		}

		if (carType == 1) {
			brakeSkid = new Effect(1);
			brakeSkid.setParticleCount(6);

			nitroSkid = new Effect(3);
			nitroSkid.setParticleCount(10);

			for (int i = 0; i < 2; i++) {
				tireSmoke[i] = new Effect(0);
				tireSmoke[i].setParticleCount(1);
				if (Config.extraEffects) {
					dustTrail[i] = new Effect(2);
				}
				sparkTrail[i] = new Effect(4);
				sparkTrail[i].setParticleCount(6);
			}
		}
	}

	final public void setFlag(int flag) {
		stateFlags |= flag;
	}

	/**
	 * Draws the car: collision and landing effects first, then the body, extra body meshes,
	 * wheels, nitro glow, the scrape streak, smoke and nitro tire smoke. A finished carType 3 car
	 * with no lifetime left is hidden once finishTimer drops below 10.
	 */
	final public void render(Graphics3D g3d) {

		if (!active || !(carType != 3 || !finished || lifetime > 0 || finishTimer >= 10)) {
			return;
		}

		if (carType == 1 && !finished) {

			if (skidding && carType == 1) {
				brakeSkid.render(g3d);
			}

			if (ejectTimer > 0) {
				sparkTrail[0].render(g3d);
				sparkTrail[1].render(g3d);
			}

		}

		int savedZ = this.posZ;

		// On alternate race frames the body is shifted up or down by bumpCount/4000. For carType 1
		// in state 1, posZ is restored and bodyPitch zeroed once the body is drawn.
		if (carType == 1 && GameScreen.gameMode == 22 && GameScreen.state == 1) {
			this.posZ += (1 - (((int) GameScreen.raceFrames) & 1) * 2) * (GameScreen.bumpCount / 4000);
		}

		this.model.setEulerPose(posX, posY, posZ, renderYaw, bodyRoll, bodyPitch);

		this.model.draw(g3d);

		if (this.dualBody) {
			// Dual-body cars show crashModel while steerAngle is under 220 either way, and
			// otherwise crashModel2 mirrored toward the steer side.
			if ((this.steerAngle < 0 ? -this.steerAngle : this.steerAngle) < 220) {
				this.crashModel.draw(g3d);
			} else {
				this.crashModel2.setEulerPose(model.posX, model.posY, model.posZ, model.yaw, model.pitch, model.roll);
				this.crashModel2.setMirrored(this.steerAngle < 0);
				this.crashModel2.draw(g3d);
			}
		} else if (this.crashModel != null) {
			this.crashModel.draw(g3d);
		}

		if (carType == 1 && GameScreen.state == 1) {
			this.bodyPitch = 0;
			this.posZ = savedZ;
			this.model.setEulerPose(posX, posY, posZ, renderYaw, bodyRoll, bodyPitch);
		}

		if (wheelModel != null) {
			if (GameScreen.gameMode == 22) {

				// The texture spin uses the frame's distance times 58/32, tripled in a slide or
				// drift; for example, speed 8192 at frameTime 66 turns 119. The rotation is about
				// the texture centre at 0.5.
				int distInc = speed * GameScreen.frameTime >> 13;
				distInc = distInc * 58 >> 5;

				if (sliding || drifting) {
					distInc *= 3;
				}
				wheelSpin += distInc;
				int spin = FixedMath.wrapAngle(wheelSpin);

				FixedMath.tempTransform.setIdentity();
				FixedMath.tempTransform.postTranslate(0.5f, 0.5f, 0.5f);
				FixedMath.tempTransform.postRotate(-spin, 0, 0, 1);
				FixedMath.tempTransform.postTranslate(-0.5f, -0.5f, -0.5f);

				((Transformable) wheelModel.sprite.texture).setTransform(FixedMath.tempTransform);
			}

			if ((this.bodyPitch != 0 || this.bodyRoll != 0) && !this.finished) {
				if (this.dualBody) {
					this.model.setEulerPose(this.posX, this.posY, this.posZ, this.renderYaw,
							this.bodyRoll - this.rollBias - this.pitchBias, this.bodyPitch);
				} else {
					this.model.setEulerPose(this.posX, this.posY, this.posZ, this.renderYaw,
							this.bodyRoll - this.rollBias - this.pitchBias, this.bodyPitch - this.steerAngle);
				}
			}
			wheelModel.draw(g3d);
		}

		if (carType == 1 && !finished && nitroOn) {
			nitroSkid.render(g3d);
		}

		int t = UnitModel.positionX[this.model.typeIndex] == null ? 0
				: UnitModel.positionX[this.model.typeIndex][0] == null ? 0
						: UnitModel.positionX[this.model.typeIndex][0].length;

		if (scrapeTimer > 0 && t != 0 && this.shadowSprite != null) {

			int scale = 1;

			// The streak widens as scrapeTimer counts down from 20 (width 0 at 20, 15 at 10, 30 at
			// 0), but only at speedZone 2 and above.
			if (speedZone >= 2) {
				scale = 30 * (20 - scrapeTimer) / 20;
			}

			for (int i = 0; i < t; i++) {
				// Only the UnitModel.lastX, lastY and lastZ left by this call are used, because
				// the next line resets the transform.
				this.model.getAttachTransform(this.shadowSprite.transform, 0, i, true, false);
				this.shadowSprite.transform.setIdentity();
				this.shadowSprite.transform.postTranslate(UnitModel.lastX / Config.unitScale,
						UnitModel.lastY / Config.unitScale, UnitModel.lastZ / Config.unitScale);
				this.shadowSprite.transform.postRotate(GameScreen.cameraAngle / 11.37f, 0, 0, 1);
				this.shadowSprite.transform.postScale(scale, 1, 1);
				this.shadowSprite.draw(g3d);
			}
		}

		t = UnitModel.positionX[this.model.typeIndex] == null ? 0
				: UnitModel.positionX[this.model.typeIndex][1] == null ? 0
						: UnitModel.positionX[this.model.typeIndex][1].length;

		if (sparkTimer > 0 && this.smokeSprite != null) {
			for (int i = 0; i < t; i++) {
				this.model.getAttachTransform(this.smokeSprite.transform, 1, i, false, true);
				this.smokeSprite.draw(g3d);
			}
		}

		t = UnitModel.positionX[this.model.typeIndex] == null ? 0
				: UnitModel.positionX[this.model.typeIndex][4] == null ? 0
						: UnitModel.positionX[this.model.typeIndex][4].length;

		if (carType == 1 && t != 0 && nitroOn && !finished) {
			for (int i = 0; i < t; i++) {
				tireSmoke[i].setPartIndex(nitroStage);
				tireSmoke[i].render(g3d);
			}
		}

	}

	/**
	 * Derives box geometry from gridW and gridH. Then, for every carType but 3, it fills
	 * speedCurve: each zone gets a share of the 1024 indices equal to its share of totalLength,
	 * and eases by a half sine from its start speed to the next zone's start (topSpeedScaled for
	 * the last zone).
	 */
	final public void setup() {
		dualBody = modelTable[carIndex][3] != 0;
		halfW = gridW >> 1;
		halfH = gridH >> 1;
		halfAngle = FixedMath.angle(halfH, halfW);
		halfRadius = FixedMath.integerSqrt(halfH * halfH + halfW * halfW);
		if (carType != 3) {
			// Each zone eases from its start speed to the next zone's start speed.
			speedCurve = new int[1024];
			speedCurveEnd = new int[segmentCount];
			totalLength = 0;
			for (int i = 0; i < segmentCount; i++) {
				totalLength += segmentLengths[i];
			}
			int start = 0;
			for (int i = 0; i < segmentCount; i++) {
				start = i == 0 ? 0 : start + segmentLengths[i - 1];
				int end = start + segmentLengths[i];
				int fromSpeed = segmentStarts[i];
				int toSpeed = i >= segmentCount - 1 ? topSpeedScaled : segmentStarts[i + 1];
				// Indices come from cumulative lengths, so zones meet with no gap and the last one
				// ends at exactly 1024. Example: lengths 1, 1, 2 give index ranges 0-256, 256-512
				// and 512-1024.
				int from = start * 1024 / totalLength;
				int to = end * 1024 / totalLength;
				speedCurveEnd[i] = to;
				for (int j = from; j < to; j++) {
					// The sine argument runs from -1024 to +1024, so (sin + 4096)/8192 rises from
					// 0 to 1, and at the zone's midpoint the speed is half way.
					int rise = (toSpeed - fromSpeed) * (FixedMath.sin((j - from) * 2048 / (to - from) - 1024) + 4096) / 8192;
					speedCurve[j] = fromSpeed + rise;
					// maxSlope, the largest step between neighbouring samples, normalises the
					// acceleration and braking body tilt in updateMovement.
					if (j > 0 && speedCurve[j] - speedCurve[j - 1] > maxSlope) {
						maxSlope = speedCurve[j] - speedCurve[j - 1];
					}
				}
			}
		}
	}

	final public void clearFlag(int flag) {
		stateFlags &= ~flag;
	}

	/**
	 * Resets lap state to strip 2 and spawns there. A carType 2 car at tier 1 starts inactive and
	 * one lap on.
	 */
	final public void placeAtStart() {
		lastSegment = 2;
		lapPosition = 2;
		lapCount = 0;
		spawnAtSegment(2);
		if (carType == 2 && GameScreen.tier == 1) {
			active = false;
			lapCount = 1;
			lapPosition = segment + lapCount * RoadScene.stripCount;
		}
	}

	final public boolean hasFlag(int flag) {
		return (stateFlags & flag) != 0;
	}

	/**
	 * Gives 2000 to 7000 across the current zone's span of speedCurve indices; for example, zone
	 * indices 256 to 512 at index 384 give 4500. Off road or at negative speed it scales -speed
	 * against reverseLimit instead. It returns 0 when stopped or with no zone.
	 */
	final public int getRpm() {
		int rpm;
		if (!stopped && speedZone != -1) {
			if (!offRoad && speed >= 0) {
				int zoneStart = speedZone <= 0 ? 0 : speedCurveEnd[speedZone - 1];
				int zoneSpan = speedCurveEnd[speedZone] - zoneStart;
				rpm = 2000 + (speedIndexOf(speed) - zoneStart) * 5000 / zoneSpan;
			} else {
				rpm = 2000 + -speed * 5000 / reverseLimit;
			}
		} else {
			rpm = 0;
		}
		return rpm;
	}

	/**
	 * Adds fuel up to the 1000000 cap and restarts the gauge climb at a sixteenth of the new gap;
	 * for example, a gap of 160000 gives steps of 10000.
	 */
	final public void addNitro(int amount) {
		nitroFuel += amount;
		if (nitroFuel > 1000000) {
			nitroFuel = 1000000;
		}
		nitroStep = nitroFuel - nitroSmooth >> 4;
	}

	/**
	 * Runs the scripted drift through segments marked in RoadScene.segmentDrift, which dual-body
	 * cars never enter. A drift starts on the first marked segment of a run when steering toward
	 * driftDirection with flag 16, above topSpeed and not reversed. State 1 eases the heading
	 * offset to 440 toward driftDirection over driftDuration of distance. State 2 holds it, with
	 * updatePhysics steering, and state 3 begins on leaving the run and eases the offset back over
	 * driftRecovery.
	 */
	final public void updateDrive() {

		RoadScene.setPosition(segment);

		prevSegmentIndex = segmentIndex;
		segmentIndex = RoadScene.currentSegment;

		updateReverse();

		if (dualBody) {
			return;
		}

		// A new drift direction is only picked up on entering a segment. While drifting, it is
		// picked up only where segmentDrift marks the segment.
		if (!drifting && prevSegmentIndex != segmentIndex || (drifting && prevSegmentIndex != segmentIndex
				&& RoadScene.segmentDrift[segmentIndex] == 1)) {
			driftDirection = RoadScene.segmentDriftDirection[segmentIndex];
			if (reverse) {
				driftDirection *= -1;
			}
		}
		if (prevSegmentIndex != segmentIndex) {
			// turnCounter counts consecutive marked segments, so it equals 1 only on the first
			// segment of a run.
			turnCounter = RoadScene.segmentDrift[segmentIndex] == 1 ? turnCounter + 1 : 0;
		}

		boolean firstDriftSegment = turnCounter == 1;

		boolean driftInputHeld = ((hasFlag(1) && driftDirection == 1) || (hasFlag(2) && driftDirection == -1))
				&& hasFlag(16);

		boolean fastEnough = speed > topSpeed;

		// GameScreen.boosting marks the window in which a carType 1 car could start a drift.
		GameScreen.boosting = carType == 1 && !drifting && firstDriftSegment && fastEnough && !reverse;

		if (!drifting && firstDriftSegment && driftInputHeld && fastEnough && !reverse) {

			if (nitroOn) {
				nitroOn = false;
				nitroTimer = 0;
				nitroStage = -1;
				boostLevel = 0;
			}

			if (sliding) {
				sliding = false;
				slideStage = 0;
				driftBuildup = 0;
			}

			GameScreen.requestState(331, 30);

			drifting = true;
			slideTimer = 0;
			driftState = 1;
			steerLimit = 1024;
			steerValue = 1024;
			driftAccel = RoadScene.segmentDriftAccel[segmentIndex];

			// driftOffset starts at the car's current lateral position, so the aimed line does not
			// jump.
			int strip = RoadScene.findCrossingAhead(posX, posY);

			if (strip >= 0) {
				segment = strip / 2;
				roadHeading = RoadScene.stripAngle[segment];
			}

			driftOffset = RoadScene.lateralOffsetAt(strip, posX, posY);

			driftTimer = 0;
			updateTargetHeading();
			// driftStartAngle is the current heading offset from smoothHeading, the value state 1
			// eases from.
			driftStartAngle = FixedMath.subtractAngles(heading, smoothHeading);
		}

		if (drifting && RoadScene.segmentDrift[RoadScene.currentSegment] == 0 && driftState != 3) {

			driftState = 3;
			slideTimer = 0;
			driftStartAngle = FixedMath.subtractAngles(heading, smoothHeading);

		}

		if (drifting) {

			updateTargetHeading();

			int driftDelta;

			switch (driftState) {
			default:
				return;

			case 1:

				if (slideTimer >= driftDuration) {
					driftDelta = driftDirection * 440;
					driftState = 2;
				}

				else {
					// Example: driftDuration 2000 and slideTimer 500 put the offset 25 percent of
					// the way to the target.
					driftDelta = FixedMath.interpolateAngle(driftStartAngle, driftDirection * 440,
							(slideTimer * 100) / driftDuration);
				}
				break;

			case 2:

				// Dropping below topSpeed in state 2 ends the drift at once and straightens the
				// travel direction to the current heading.
				if (speed < topSpeed) {
					drifting = false;
					slideTimer = 0;
					targetHeading = heading;
					lateralSpeed = 0;
					lateralSpeedOut = 0;
					return;
				}

				// After a wall hit sets driftTimer to 150, driftOffset moves toward the road
				// middle by 150, 75, 37 and 18, 280 in all, before the timer reaches 9 and is
				// cleared.
				if (driftTimer > 10) {
					driftOffset = driftOffset > RoadScene.roadWidth >> 1 ? driftOffset - driftTimer
							: driftOffset + driftTimer;
					driftTimer >>= 1;
					return;
				}

				driftTimer = 0;
				return;

			case 3:

				if (slideTimer >= driftRecovery) {
					driftDelta = 0;
					drifting = false;
				} else {
					driftDelta = FixedMath.interpolateAngle(driftStartAngle, 0,
							(slideTimer * 100) / driftRecovery);
				}
				break;
			}

			heading = smoothHeading + driftDelta;

		}
	}

	/**
	 * Places the car stopped in the given lane, 4000 along from playerCar's strip, angled 682 off
	 * the road direction: one way for lanes up to 4 and the other way above.
	 */
	final public void spawnOffset(int lane) {
		int segIdx = RoadScene.searchForStrip(GameScreen.playerCar.segment, 4000, true);
		posX = RoadScene.blendX(lane, segIdx);
		posY = RoadScene.blendY(lane, segIdx);
		posZ = RoadScene.blendZ(lane, segIdx);
		groundHeight = posZ;

		if (lane <= 4) {
			targetHeading = RoadScene.stripAngle[segIdx] + 682;
		} else {
			targetHeading = RoadScene.stripAngle[segIdx] - 682;
		}

		heading = targetHeading;
		renderYaw = targetHeading;
		bodyRoll = 0;
		bodyPitch = 0;
		skidding = false;
		lifetime = 100;
		finished = false;
		active = true;
		stopped = true;
		crashed = false;
		segment = segIdx;
		lastSegment = segIdx;
		setSpeed(0);
	}

	/**
	 * Per-frame control. The AI for carType 2 and 4 first rewrites stateFlags, and carType 3 only
	 * steers and returns. Then, while the car has lifetime and is not finished, stateFlags drive
	 * steering, sliding, throttle along speedCurve, braking, reversing and nitro. prevStateFlags
	 * is saved at the end, so the edge tests compare against this frame next time.
	 */
	final public void updatePhysics() {
		if (!active) {
			return;
		}
		if (carType == 2) {
			updateAiChase();
		} else if (carType == 4) {
			updateAiPursue();
		} else if (carType == 3) {
			updateRunner();

			return;

		}

		if (lifetime > 0 && !finished) {

			// While bumped, the car is forced to steer away from the side it was hit on; when the
			// timer runs out, the turn rates reset.
			if (bumpTimer > 0) {
				if (collisionSide == 4) {
					clearFlag(2);
					setFlag(1);
				}
				if (collisionSide == 2) {
					clearFlag(1);
					setFlag(2);
				}
				bumpTimer--;
				if (bumpTimer <= 0) {
					lateralSpeedOut = 0;
					lateralSpeed = 0;
				}
			}

			prevSpeedZone = speedZone;
			speedZone = currentZone();
			int zoneValue = speedZone > 0 ? speedZone : 0;

			prevSpeed = speed;

			if (drifting && !dualBody) {

				if (driftState == 2) {

					// In drift state 2, steerValue runs from 0 to 2048 around steerLimit 1024. No
					// steering lowers it by driftAccel, steering toward the drift lowers it by
					// accelRate, and steering against raises it by decelRate, each per 1024 time
					// units.
					boolean releaseSteer = !hasFlag(1) && !hasFlag(2);
					boolean counterSteer = (hasFlag(1) && driftDirection == 1) || (hasFlag(2) && driftDirection == -1);

					if (releaseSteer) {
						steerValue -= driftAccel * GameScreen.frameTime >> 10;
						if (steerValue < 0) {
							steerValue = 0;
						}
					}

					else if (counterSteer) {
						steerValue -= accelRate * GameScreen.frameTime >> 10;
						if (steerValue < 0) {
							steerValue = 0;
						}
					}

					else {
						steerValue += decelRate * GameScreen.frameTime >> 10;
						if (steerValue > 2048) {
							steerValue = 2048;
						}
					}

					// steerChange moves driftOffset sideways by a fifth of itself per
					// FRAME_MS-long frame, keeping it 100 from each road edge.
					int steerChange = steerValue - steerLimit;

					int driftMultiplier = reverse ? -1 : 1;

					driftOffset += driftMultiplier
							* (GameScreen.frameTime == GameScreen.FRAME_MS ? driftDirection * (steerChange / 5)
									: driftDirection * (steerChange / 5) * GameScreen.frameTime / GameScreen.FRAME_MS);
					if (driftOffset < 100) {
						driftOffset = 100;
					}
					if (driftOffset > RoadScene.roadWidth - 100) {
						driftOffset = RoadScene.roadWidth - 100;
					}

					// Values between -512 and 512 are scaled by 1.5, and larger ones are clamped
					// to ±512. Example: steerChange 512 gives a heading target of 440 - 275 = 165
					// toward driftDirection, which heading then moves half way to.
					if (steerChange < -512) {
						steerChange = -512;
					} else if (steerChange > 512) {
						steerChange = 512;
					} else {
						steerChange = 3 * steerChange / 2;
					}

					heading = FixedMath.interpolateAngle(smoothHeading + driftDirection * 440
							- driftDirection * (steerChange) * (440 * 5 / 8) / (512), heading, 50);

				}

				displayHeading = FixedMath.interpolateAngle(heading, displayHeading, 50);

			} else {
				steerTarget = 0;

				if (hasFlag(1) || hasFlag(2)) {

					steerDir = hasFlag(1) ? 1 : -1;

					if (justPressed(1) || justPressed(2)) {
						driftBuildup = 0;
						slideStage = 0;
					}

					// driftBuildup sums the per-frame turn while steering is held. Crossing
					// boostThresholds[0] starts a slide, and crossing boostThresholds[1] raises it
					// to stage 1, which cancels nitro.
					driftBuildup += lateralSpeed;

					if (driftBuildup >= boostThresholds[0][zoneValue] && !sliding && !offRoad) {
						sliding = true;
						slideStage = 0;
					}

					else if (sliding && driftBuildup >= boostThresholds[1][zoneValue] && slideStage == 0) {
						slideStage = 1;
						if (nitroOn) {
							nitroOn = false;
							nitroTimer = 0;
							nitroStage = -1;
							boostLevel = 0;
						}
					}

					if (!sliding) {
						// Outside a slide the turn rate comes from roadWidths for the zone, per
						// 1024 time units. Cars other than carType 1 ease into it by 40 percent
						// per frame.
						steerTarget = roadWidths[zoneValue] * GameScreen.frameTime >> 10;
						if (carType != 1) {
							lateralSpeed = FixedMath.interpolateAngle(lateralSpeed, steerTarget, 40);
							lateralSpeedOut = lateralSpeed;
						} else {
							lateralSpeed = steerTarget;
							lateralSpeedOut = lateralSpeed;
						}
					} else {
						// In a slide, the travel direction turns by lateralSpeed and the body by
						// lateralSpeedOut, which is scaled by driftRates/256, so body and path can
						// turn at different rates. Steering against the slip quarters
						// lateralSpeed.
						steerTarget = boostRates[slideStage][zoneValue] * GameScreen.frameTime >> 10;
						lateralSpeed = FixedMath.interpolateAngle(lateralSpeed, steerTarget, carType != 1 ? 20 : 70);
						lateralSpeedOut = FixedMath.interpolateAngle(lateralSpeedOut,
								driftRates[zoneValue] * lateralSpeed >> 8, carType != 1 ? 20 : 70);
						int restore = FixedMath.subtractAngles(heading, targetHeading);
						if (restore > 0 && hasFlag(2) || restore < 0 && hasFlag(1)) {
							lateralSpeed = lateralSpeed >> 2;
						}
					}

					if (speed != 0) {

						targetHeading = FixedMath.addAngles(targetHeading, steerDir * lateralSpeed);
						heading = FixedMath.addAngles(heading, steerDir * lateralSpeedOut);

						if (sliding) {
							int shift = FixedMath.subtractAngles(heading, targetHeading);
							// The slip between heading and targetHeading is capped at maxSpeeds
							// for the zone.
							if ((shift < 0 ? -shift : shift) > maxSpeeds[zoneValue]) {
								heading = FixedMath.addAngles(targetHeading, steerDir * maxSpeeds[zoneValue]);

							}
						}
					}
				}
				if (speed == 0) {
					lateralSpeed = 0;
					lateralSpeedOut = 0;
					targetHeading = heading;
				}

			}

			if (!drifting) {
				if (sliding) {

					if (!hasFlag(1) && !hasFlag(2)) {
						// Releasing the steering realigns faster for small slip: the rate is 25 -
						// min(|slip|/11, 20) percent, so slip 110 gives 15. Under 5 the slide
						// ends.
						int alignRate = FixedMath.subtractAngles(heading, targetHeading) / 11;
						alignRate = alignRate < 0 ? -alignRate : alignRate;
						alignRate = 5 + (20 - (alignRate > 20 ? 20 : alignRate));

						heading = FixedMath.interpolateAngle(heading, targetHeading, alignRate);
						int rest = FixedMath.angleDistance(targetHeading, heading);
						if ((rest < 0 ? -rest : rest) < 5) {
							sliding = false;
							slideStage = 0;
							heading = targetHeading;
						}

						targetHeading = FixedMath.interpolateAngle(targetHeading, heading, 15);

					}
				} else {
					// Outside a slide, the body heading moves 13 percent of the way to the travel
					// direction each frame.
					heading = FixedMath.interpolateAngle(heading, targetHeading, 13);
				}
				displayHeading = heading;
			}

			smoothHeading = FixedMath.interpolateAngle(targetHeading, smoothHeading, 50);

			if (hasFlag(8)) {
				if (nitroOn) {
					nitroOn = false;
					nitroTimer = 0;
					nitroStage = -1;
					boostLevel = 0;
				}

				if (speed > 0) {
					// Braking removes brakePower per 1024 time units. Reaching zero marks the car
					// stopped and drops the throttle flag.
					speed -= brakePower * GameScreen.frameTime >> 10;
				}

				if (speed <= 0) {
					stopped = true;
					speed = 0;
					clearFlag(4);
				}
			} else if (justReleased(8)) {
				// Re-anchors speedCurve at the speed that braking left.
				setSpeed(speed);
			} else {

				// carType 1 cannot accelerate near a road edge while above 7/32 of top speed.
				boolean allowBoost = !(carType == 1 && (nearRightEdge || nearLeftEdge)
						&& speed > topSpeedScaled * 7 >> 5);

				if (hasFlag(4) && allowBoost) {
					if (justPressed(4)) {
						stopped = false;
						setSpeed(speed);
					} else {

						// Sliding above half of segmentStarts[1] scales speed by turnRates/1024
						// each frame.
						if (sliding && speed > segmentStarts[1] >> 1) {
							setSpeed(speed * turnRates[zoneValue] >> 10);
							prevSpeed = speed;
						}

						if (speed < topSpeedScaled) {
							distAccum += (long) GameScreen.frameTime;
							// totalLength is the throttle time needed to climb the whole curve:
							// totalLength 10240 with 1000 units of throttle time steps 100 indices
							// past speedIndex. Once the step would pass index 1023, speed stays
							// where it is.
							speedStep = (int) (distAccum << 10) / totalLength;
							if (speedStep + speedIndex < 1024) {
								this.speed = speedCurve[speedStep + speedIndex];
							}
						} else {
							this.speed = topSpeedScaled;
						}

					}
				}
			}

			// Reversing drives speed down to -reverseLimit. Releasing it sets flag 128, which
			// brings speed back up to zero by brakePower and then clears itself.
			if (hasFlag(64)) {
				speed -= reverseAccel * GameScreen.frameTime >> 10;
				if (speed < -reverseLimit) {
					speed = -reverseLimit;
				}
			} else if (justReleased(64)) {
				setFlag(128);
			}

			if (hasFlag(128)) {
				speed += brakePower * GameScreen.frameTime >> 10;
				if (speed >= 0) {
					speed = 0;
					stopped = true;
					offRoad = false;
					clearFlag(128);

				}
			}

			// The next stage is only taken if the fuel covers that stage's cost. nitroStage starts
			// at -1, so the first press reads nitroCosts[0] and the last allowed stage is 1.
			if (hasFlag(32) && (!drifting || !sliding || (sliding && slideStage == 0))
					&& nitroStage + 1 < 2 && nitroFuel >= nitroCosts[nitroStage + 1]) {

				// The test reads the held flag, so if flag 32 is still set on the next update,
				// this runs again and moves on to stage 1 when the fuel allows.
				nitroStage++;
				nitroOn = true;
				nitroTimer = 0;
				boostLevel = 0;
				nitroFlash = 20;
			}

			updateNitro();

			prevStateFlags = stateFlags;
		}
	}

	/**
	 * Collapses a wheel's trail to its corner point: all 20 slots get the corner position, and the
	 * ring then holds one point.
	 */
	final public void resetTrail(int wheelIndex) {
		if ((UnitModel.positionX[model.typeIndex] == null ? 0
				: UnitModel.positionX[model.typeIndex][3] == null ? 0
						: UnitModel.positionX[model.typeIndex][3].length) == 0) {
			return;
		}

		for (int i = 0; i < 20; i++) {
			sparkX[wheelIndex][i] = (short) cornerX[wheelIndex];
			sparkY[wheelIndex][i] = (short) cornerY[wheelIndex];
			sparkZ[wheelIndex][i] = (short) cornerH[wheelIndex];
		}

		trailHead[wheelIndex] = 1;
		trailTail[wheelIndex] = 0;
	}

	/**
	 * Moves the car for one frame. A finished car retires. Otherwise knock and speed plus boost
	 * move it along targetHeading, and the road strip and edges are found. Off-road recovery then
	 * runs, height and tilt follow the corners with an airborne phase after crests, and the body
	 * pose is derived. Finally carType 1 resolves hits and item pickups before laps are counted.
	 */
	final public void updateMovement() {

		if (!active) {

			return;
		}

		nearRightEdge = false;
		nearLeftEdge = false;

		RoadScene.setPosition(segment);

		prevX = posX;
		prevY = posY;
		prevZ = posZ;

		if (lifetime <= 0) {
			if (!finished) {
				finished = true;
				onLifetimeEnd();
			} else {
				updateRetire();
			}
		} else {

			if (knockSpeed > 0) {
				// Knock moves the car the same way speed does, then decays by 15/32 each frame;
				// for example, 3723 becomes 1745.
				int v = knockSpeed * GameScreen.frameTime >> 13;

				int c = FixedMath.cos(knockAngle);
				int s = FixedMath.sin(knockAngle);

				posX += (v * c) >> 12;
				posY += (v * s) >> 12;

				knockSpeed = knockSpeed * 15 >> 5;
			} else {
				skidding = false;
			}

			stepDistance = ((speed + boostLevel) * GameScreen.frameTime) >> 13;
			distanceTravelled += stepDistance;

			if (drifting) {
				slideTimer += stepDistance;
			}

			// Travel follows targetHeading; heading only shapes the body and the slip.
			int c = FixedMath.cos(targetHeading);
			int s = FixedMath.sin(targetHeading);

			posX += (stepDistance * c) >> 12;
			posY += (stepDistance * s) >> 12;

			if (carType != 3 || !finished) {

				int crossing = RoadScene.findCrossingAhead(posX, posY);

				if (crossing >= 0) {

					if (carType == 1) {
						laneOffset = RoadScene.lateralOffsetAt(crossing, posX, posY);

						// Within edgeMargin plus half the width of either road edge, carType 1
						// marks that edge as near. Which flag is set swaps when reversed.
						if (laneOffset < RoadScene.edgeMargin + halfW) {
							if (reverse) {
								nearLeftEdge = true;
							} else {
								nearRightEdge = true;
							}
						} else if (laneOffset > RoadScene.roadWidth - RoadScene.edgeMargin - halfW) {
							if (!reverse) {
								nearLeftEdge = true;
							} else {
								nearRightEdge = true;
							}
						} else {
							nearLeftEdge = false;
							nearRightEdge = false;
						}
					}

					segment = crossing >> 1;
					roadHeading = RoadScene.stripAngle[segment];
				}

				if (nearRightEdge || nearLeftEdge) {
					// Near an edge, speed drops by 56 per frame down to 7/32 of top speed.
					int edgeSpeed = topSpeedScaled * 7 >> 5;
					if (speed > edgeSpeed) {
						setSpeed(speed - 56);
					}
				}

				updateReverse();
				updateCorners();
				recoverOffTrack();

				prevTilt = tilt;
				// tilt is the slope from the corner 2 height to the corner 0 height over gridH,
				// moved half way from the last value. A drop of more than 55 in one frame launches
				// the car, with an upward speed equal to the height gained since the last frame.
				tilt = FixedMath.angle(gridH, (cornerH[0] - cornerH[2]));
				int tiltDelta = FixedMath.angleDistance(tilt, prevTilt);
				tilt = FixedMath.interpolateAngle(prevTilt, tilt, 50);
				groundHeight = cornerH[0] + cornerH[2] + cornerH[1] + cornerH[3] >> 2;

				if (!crashed) {
					posZ = groundHeight;
					if (tiltDelta < -55) {
						crashed = true;
						bounceSpeed = posZ - prevZ;
						if (bounceSpeed < 0) {
							bounceSpeed = 0;
						}
					}
					if (honked && carType == 1) {
						GameScreen.applyStage(17);
					}
					honked = false;

				} else {
					// While airborne, bounceSpeed falls by frameTime>>3 each frame (8 at frameTime
					// 66). Landing while falling sets ejectTimer to 10, which starts the spark and
					// skid effects.
					bounceSpeed -= GameScreen.frameTime >> 3;
					posZ += GameScreen.frameTime == GameScreen.FRAME_MS ? bounceSpeed : bounceSpeed * GameScreen.frameTime / GameScreen.FRAME_MS;

					if (posZ <= groundHeight && bounceSpeed < 0) {
						ejectTimer = 10;
						bounceSpeed = 0;
						posZ = groundHeight;
						crashed = false;
					}

					// More than 50 above the ground, carType 1 requests state 330 and sets honked,
					// which raises stage 17 on the next grounded frame.
					if (crashed && (posZ - groundHeight > 50) && carType == 1) {
						GameScreen.requestState(330, 25);
						if (!honked) {
							honked = true;
						}
					}
				}

				if (posZ <= groundHeight) {
					posZ = groundHeight;
				}

				ejectTimer--;
				if (ejectTimer < 0) {
					ejectTimer = 0;
				}

				// Accelerating under throttle lifts rollBias by rollDamp times the speed gain over
				// maxSlope, moves it half way back toward its last value, and caps it at rollDamp.
				// Otherwise it relaxes half way to zero each frame. Braking sets pitchBias the
				// same way, negative, with a cap at -pitchDamp.
				if (hasFlag(4) && !hasFlag(8) && !sliding && !crashed && !drifting) {
					if (speed > prevSpeed) {
						prevRollBias = rollBias;
						rollBias = FixedMath.wrapAngle((rollDamp * (speed - prevSpeed) / maxSlope));
						rollBias = FixedMath.interpolateAngle(rollBias, prevRollBias, 50);
						if (rollBias > rollDamp) {
							rollBias = rollDamp;
						}
					}
				} else {
					if (rollBias > 3) {
						prevRollBias = 0;
						rollBias = FixedMath.interpolateAngle(rollBias, 0, 50);
					} else {
						prevRollBias = 0;
						rollBias = 0;
					}
				}
				if (hasFlag(8) && !crashed) {
					if (speed < prevSpeed) {
						prevPitchBias = pitchBias;
						pitchBias = FixedMath.wrapAngle((pitchDamp * (speed - prevSpeed) / maxSlope));
						pitchBias = FixedMath.interpolateAngle(pitchBias, prevPitchBias, 50);
						if ((pitchBias < 0 ? -pitchBias : pitchBias) > pitchDamp) {
							pitchBias = -pitchDamp;
						}
					}
				} else {
					if ((pitchBias < 0 ? -pitchBias : pitchBias) > 3) {
						prevPitchBias = 0;
						pitchBias = FixedMath.interpolateAngle(pitchBias, 0, 50);
					} else {
						prevPitchBias = 0;
						pitchBias = 0;
					}
				}
				if (!crashed) {
					bodyRoll = tilt + rollBias + pitchBias;
				} else {
					// In the air, the body roll decays to 13/16 of itself each frame.
					bodyRoll = bodyRoll * (GameScreen.frameTime == GameScreen.FRAME_MS ? 13 : 13 * GameScreen.frameTime / GameScreen.FRAME_MS) >> 4;
				}

				if (carType != 3) {

					lastX = posX;
					lastY = posY;
					lastZ = posZ;
					renderYaw = heading;

					// The visual steer angle is lateralSpeed's share of steerTarget times yawDamp,
					// moved half way (90 percent for dual-body cars) and clamped to ±yawDamp.
					// Values under 2 snap to zero.
					int steerTilt = steerTarget == 0 ? 0 : steerDir * lateralSpeed * yawDamp / steerTarget;

					if (!dualBody) {
						steerAngle = FixedMath.interpolateAngle(steerTilt, (steerAngle), 50);
					} else {
						steerAngle = stuck ? 0 : FixedMath.interpolateAngle(steerTilt, (steerAngle), 90);
					}

					if ((steerAngle < 0 ? -steerAngle : steerAngle) > yawDamp) {
						steerAngle = (steerAngle < 0 ? -1 : 1) * yawDamp;
					} else if ((steerAngle < 0 ? -steerAngle : steerAngle) < 2) {
						steerAngle = 0;
					}

					if (!dualBody) {
						bodyPitch = steerAngle;
					} else {
						bodyPitch = -steerAngle;
					}

					// Reverses the loadSettings speed scale: 10730 shows as 99 after integer
					// steps, always as a non-negative value.
					displaySpeed = (speed + boostLevel) / 227 * 55 / 26;

					displaySpeed = displaySpeed < 0 ? -displaySpeed : displaySpeed;

					if (!GameScreen.metricUnits) {
						// Without metricUnits the speed is scaled by 1000/1609.
						displaySpeed = displaySpeed * 1000 / 1609;
					}

					// Readings within 2 below maxDisplaySpeed are snapped up to it.
					if (displaySpeed >= GameScreen.maxDisplaySpeed - 2 && displaySpeed <= GameScreen.maxDisplaySpeed) {
						displaySpeed = GameScreen.maxDisplaySpeed;
					}

					speedZone = currentZone();

					if (carType == 1 && active && !finished) {
						resolveCarHit(GameScreen.rivalCar);
						resolveCarHit(GameScreen.trafficCar);
						resolveCarHit(GameScreen.pursuerCar);
						// Only objects listed for this strip on the side that matches the travel
						// direction are tested.
						short[] obs = (reverse ? RoadScene.rightObjects : RoadScene.leftObjects)[segment];
						if (obs != null) {
							for (int i = 0; i < obs.length; i++) {
								Entity object = RoadScene.objects[obs[i]];
								if (object.getKind() == 0 && object.getPriority() != 0) {
									collectItem((UnitModel) object);
								}
							}
						}
					}

					// carType 2 meets trafficCar only while it is less than 10 strips past
					// playerCar's lapPosition.
					if (carType == 2 && active && !finished && lapPosition > GameScreen.playerCar.lapPosition
							&& lapPosition < GameScreen.playerCar.lapPosition + 10) {
						resolveCarHit(GameScreen.trafficCar);
					}

					// lastSegment follows forward progress in steps under 20. A wrap from the last
					// 20 strips to the first 20 counts one lap forward, and the opposite wrap
					// counts one back, never below -1. For carType 1, a forward lap also
					// reactivates every road object.
					if (segment > lastSegment && segment < lastSegment + 20) {
						lastSegment = segment;
					}

					if (!reverse && segment < 20 && lastSegment >= RoadScene.stripCount - 20) {
						lastSegment = segment;
						lapCount++;

						if (carType == 1) {
							GameScreen.needsRedraw = false;
							for (int j = 0; j < RoadScene.objectCount; j++) {
								if (RoadScene.objects[j] == null) {
									continue;
								}
								RoadScene.objects[j].active = true;
							}
						}
					}

					if (reverse && lastSegment < 20 && segment >= RoadScene.stripCount - 20) {
						lastSegment = segment;
						lapCount--;
						if (lapCount < -1) {
							lapCount = -1;
						}
					}

					// lapPosition orders cars along the whole race; for example, strip 30 on lap 2
					// with 500 strips gives 1030.
					lapPosition = segment + lapCount * RoadScene.stripCount;

					nitroFlash--;
					if (nitroFlash < 0) {
						nitroFlash = 0;
					}

					// Entering zone 3 or 4 from a lower zone requests a state once per entry.
					if (speedZone == 3 && prevSpeedZone < speedZone) {
						GameScreen.requestState(327, 30);
					}
					if (speedZone == 4 && prevSpeedZone < speedZone) {
						GameScreen.requestState(328, 30);
					}
				}
			}

		}

	}

	/**
	 * Places the car 400 from playerCar's strip, using searchForStrip with its direction flag
	 * false, at playerCar's speed. lapCount is adjusted when the search wrapped past strip 0.
	 */
	final public void spawnAhead() {
		int segIdx = GameScreen.playerCar.segment;
		segIdx = RoadScene.searchForStrip(segIdx, 400, false);
		posX = RoadScene.getX(segIdx);
		posY = RoadScene.getY(segIdx);
		posZ = RoadScene.getZ(segIdx);
		groundHeight = posZ;
		targetHeading = RoadScene.stripAngle[segIdx];
		heading = targetHeading;
		renderYaw = targetHeading;
		bodyRoll = 0;
		bodyPitch = 0;
		skidding = false;
		lifetime = 100;
		finished = false;
		active = true;
		stopped = false;
		crashed = false;
		segment = segIdx;
		lastSegment = segIdx;

		lapCount = segment > GameScreen.playerCar.segment ? GameScreen.playerCar.lapCount - 1
				: GameScreen.playerCar.lapCount;
		setSpeed(GameScreen.playerCar.speed);
	}

	/**
	 * Per-frame effect state. Every car updates its scrape timing. carType 1 also updates rear and
	 * front skid trails, rear-wheel dust, nitro smoke and glow, landing sparks and the collision
	 * skid. carType 3 keeps its smoke timer full, and carType 4, like carType 1 at tier 3, blinks
	 * its lights.
	 */
	final public void updateEffects() {
		if (!active) {
			return;
		}
		int absDelta = FixedMath.angleDistance(heading, targetHeading) < 0
				? -FixedMath.angleDistance(heading, targetHeading)
				: FixedMath.angleDistance(heading, targetHeading);
		// For the scrape, brake-boost means braking, or drift input while drifting, for a car that
		// is not dual-body.
		updateScrape(absDelta, (sliding || drifting) && !dualBody, hasFlag(8) || hasFlag(16) && drifting && !dualBody);
		if (carType == 1) {
			updateRearSkid(absDelta);
			updateFrontSkid(absDelta);
			// Edge contact above speed 3219, or a landing, keeps the dust timer at 12.
			if ((((nearRightEdge || nearLeftEdge) && speed > 3219) || ejectTimer > 0)) {
				if (skidTimerL == 0) {
					skidStartL = true;
				}
				skidTimerL = 12;
			}

			if (crashed) {
				skidTimerL = 0;
				skidTimerR = 0;
				skidTimerB = 0;
			}

			if (Config.extraEffects && (UnitModel.positionX[model.typeIndex] == null ? 0
					: UnitModel.positionX[model.typeIndex][3] == null ? 0
							: UnitModel.positionX[model.typeIndex][3].length) != 0) {

				int start = 2;
				int end = 3;

				// dustTrail has two entries. dustIndex counts them while i walks the rear wheel
				// indices 2 and 3, or only 1 for a dual-body car.
				if (dualBody) {
					start = end = 1;
				}

				if (skidTimerL > 0) {
					if (skidStartL) {
						for (int i = 0; i < (end - start + 1); i++) {
							dustTrail[i].setParticleCount(15);
							dustTrail[i].suspended = false;
						}
						skidStartL = false;
					}
				} else {
					for (int i = 0; i < (end - start + 1); i++) {
						dustTrail[i].suspended = true;
					}
				}

				int dustIndex = 0;

				for (int i = start; i <= end; i++, ++dustIndex) {

					dustTrail[dustIndex].setOffset(posX, posY, posZ, -UnitModel.positionY[model.typeIndex][3][i],
							UnitModel.positionX[model.typeIndex][3][i],
							UnitModel.positionZ[model.typeIndex][3][i]);

					dustTrail[dustIndex].setPose(heading, bodyRoll, 0, -2048, 0);

					dustTrail[dustIndex].update();

				}

				skidTimerL--;
				if (skidTimerL < 0) {
					skidTimerL = 0;
				}
			}

			int t = UnitModel.positionX[model.typeIndex] == null ? 0
					: UnitModel.positionX[model.typeIndex][4] == null ? 0
							: UnitModel.positionX[model.typeIndex][4].length;

			if (t != 0 && nitroOn && !finished) {
				for (int i = 0; i < t; i++) {
					tireSmoke[i].setOffset(posX, posY, posZ, -UnitModel.positionY[model.typeIndex][4][i],
							UnitModel.positionX[model.typeIndex][4][i],
							UnitModel.positionZ[model.typeIndex][4][i]);
					tireSmoke[i].setPose(heading, bodyRoll, bodyPitch, -2048, 0);
					tireSmoke[i].update();
				}
			}

			if (nitroOn && !finished) {
				nitroSkid.setOffset(posX, posY, posZ, 0, 0, 0);
				nitroSkid.setPose(targetHeading, 0, 0, -2048, 0);
				// Colour runs from 0x35 at cameraDistanceMin to 0x65 at cameraDistanceMax, which must
				// differ.
				int color = 0x35 + (0x30 * (GameScreen.cameraDistance - cameraDistanceMin)
						/ (cameraDistanceMax - cameraDistanceMin));
				nitroSkid.setColor(0, color, 0x4f, 0x4f, 0xaf);
				nitroSkid.setColor(1, color, 0xc7, 0x9e, 0xb7);
				nitroSkid.update();
			}

			dustTimer--;
			if (dustTimer < 0) {
				dustTimer = 0;
			}

			if (ejectTimer > 0 && !finished) {
				for (int j = 0; j < 2; j++) {
					sparkTrail[j].setOffset(posX, posY, posZ, 0, (j > 0 ? 1 : -1) * halfW, 5);
					sparkTrail[j].setPose(heading, 0, 0, -2048 - (j > 0 ? 1 : -1) * 128, 16);
					sparkTrail[j].update();
				}
			}

			// The collision skid is offset to the flank that was hit: side 2 to +halfW and side 4
			// to -halfW.
			if (active && skidding && !finished) {
				int offset = 0;
				if (collisionSide == 2) {
					offset = 1;
				} else if (collisionSide == 4) {
					offset = -1;
				}
				brakeSkid.setOffset(posX, posY, posZ, 0, offset * halfW, 50);
				brakeSkid.setPose(heading, 0, 0, -2048 - 128 * offset, 64);
				brakeSkid.update();
			}
		}

		// carType 3 keeps sparkTimer at 10, so render always draws its smoke.
		if (carType == 3) {
			sparkTimer = 10;
		}

		sparkTimer--;
		if (sparkTimer < 0) {
			sparkTimer = 0;
		}

		if (carType == 4 || carType == 1 && GameScreen.tier == 3) {
			updateBlink();
		}

	}

}
