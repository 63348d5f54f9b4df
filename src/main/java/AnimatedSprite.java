/*
 * Draws textured sprites in an M3G scene, with every instance of a template type sharing one
 * ShapeMesh. The constructor creates that shared mesh on first use through initType. tickAll later
 * lays out, builds and gives appearance to each mesh that exists. Each draw either renders the
 * mesh with the instance's transform or, when frame data was chosen from frameTables, advances a
 * tick-based step counter and sets the mesh's texture offset to that step's frame before
 * rendering. Shape-2 sprites also stretch and mirror themselves toward the camera according to the
 * player car's speed.
 */
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public final class AnimatedSprite extends Entity
{
    public static float[] matrixBuffer = new float[16];
    //templates: {shape, size and appearance parameters}, {shape specific parameters}
    public static final int[][][] spriteTemplates =
    {
        {
            //0
            {2, 100, 100, 0, 0, 0, 32, 32, 6, 0, 65, 162, 1, 1, 0},
            {3, 12}
        },
        {
            //1
            {0, 80, 80, 0, 0, 0, 32, 32, 6, 0, 65, 162, 1, 0, 0},
            {0}
        },
        {
            //2
            {0, 300, 600, 1, 0, 0, 20, 32, 2, 0, 65, 162, 1, 0, 0},
            {1}
        },
        {
            //3
            {0, 50, 150, 1, 0, 0, 9, 16, 8, 0, 65, 162, 0, 0, 0},
            {0}
        },
        {
            //4
            {0, 50, 150, 1, 0, 0, 9, 16, 10, 0, 65, 162, 0, 0, 0},
            {0}
        },
        {
            //5
            {0, 50, 150, 1, 0, 0, 9, 16, 10, 0, 65, 162, 0, 0, 0},
            {0}
        },
        {
            //6
            {0, 10, 4, 2, 0, 0, 0, 0, -1, 0, 68, 162, 0, 0, 0},
            {0}
        },
        {
            //7
            {0, 50, 3, 2, 0, 0, 0, 0, -1, 0, 65, 162, 0, 0, 0},
            {0}
        },
        {
            //8
            {1, 80, 80, 0, 0, 0, 32, 32, 6, 0, 65, 162, 1, 0, 0},
            {35, 15, 12, 15, 18, 0, 15 }
        },
        {
            //9
            {0, 500, 250, 0, 0, 0, 64, 32, 11, 1, 64, 162, 1, 0, 0},
            {0}
        },
        {
            //10
            {0, 100, 100, 0, 0, 0, 32, 32, 6, 0, 65, 162, 1, 1, 0},
            {0}
        },
        {
            //11
            {0, 10, 10, 0, 0, 0, 32, 32, 6, 0, 65, 162, 1, 0, 0},
            {0}
        },
        {
            //12
            {0, 10, 10, 0, 0, 0, 32, 32, 6, 0, 65, 162, 1, 0, 0},
            {0}
        }
    };

    //sprites
    public static ShapeMesh[] sprites = new ShapeMesh[ 20 ];

///////////////////////////////////////////////////////////////////////////////

    //FRAME DATA           //--------------  0
                           //--------------  1
                           //--------------  2
    public static final int[][][] frameTables =  
    {
        {
            //0
            {0,0},{0,5},{0,1} 
        },
        {
            //1
            {32,0},{0,5},{0,1} 
        },
        {
            //2
            {0,0,20,0,40,0},{0,1,1,1,2,1},{0,3}
        },
        {
            //3
            {0,0,32,0,0,32,32,32},{0,1,1,1,2,1,3,1},{0,4}
        },
        {
            //4
            {0,0,32,0,64,0,96,0},{0,1,1,1,2,1,3,1},{0,4}
        },
        {
            //5
            {0,0,32,0},{0,15,-1,15,1,20},{0,3}    
        },
        {
            //6
            {0,0,9,0,18,0,0,16,9,16},{0,1,1,1,2,1,3,1,4,1},{0,5}
        },
        {
            //7
            {64,0,0,32,64,32,0,0,64,64,0,96,64,96,0,64},{0,1,1,1,2,1,3,1,4,1,5,1,6,1,7,1},{0,8}
        },
        {
            //8
            {0, 0, 32,0}, {0, 1, 1, 1}, {0, 2}
        }        
    };

///////////////////////////////////////////////////////////////////////////////

    
    public int posX;
    /**
     * World position in game units. setAxisPose and aimAtCamera divide it by Config.unitScale for
     * the transform, while billboards pass it unchanged to renderSegment.
     */
    public int posY;
    public int posZ;
    public int angle;
    public Transform transform;
    public boolean billboard;
    public boolean trackTarget;
    public boolean hasFrames;    

    /**
     * Texture offsets as x,y pairs, one pair per frame, so frame n reads entries n*2 and n*2+1.
     * Like the two arrays below, this refers to a shared frameTables row rather than a copy.
     */
    private int[] frameOffsets;
    /**
     * Pairs of (frame, extra ticks). A frame of -1 is skipped by drawFrame, so table 5's pair
     * {-1,15} hides the sprite for 16 draws and makes it blink.
     */
    private int[] frameDurations;
    /**
     * Pairs of (first duration pair, step count). Table 5's {0,3} loops over its three duration
     * pairs.
     */
    private int[] frameSequence;
    /**
     * Nothing in this class changes this from 0, so draw always plays the first sequence, while
     * renderAt can pick any sequence.
     */
    private int sequenceIndex;    
    /**
     * Step within the current sequence, wrapped to zero at the sequence length. frameTicks counts
     * the draws spent on this step.
     */
    private int sequenceStep;
    private int frameTicks;

    private float baseScaleX;    
    /**
     * Y scale of 1 or -1 that mirrors shape-2 sprites toward the camera side. It is held while
     * locked.
     */
    private float facing;
    private float scaleZ;
    /**
     * Eases toward targetScale on each aimAtCamera call. Both start at 0.01, so the sprite begins
     * collapsed along X.
     */
    private float smoothScale;
    private float targetScale;
    /**
     * Set while the camera is close ahead and the car is moving. It freezes facing.
     */
    private boolean locked;
    private int smoothAngle;

    int type;
    /**
     * Shared with every instance of this type, so texture offsets set on it must be applied just
     * before each render.
     */
    public ShapeMesh sprite;
    


    /**
     * frameType picks a frameTables row. A negative value gives a static sprite drawn with
     * transform alone.
     */
    public AnimatedSprite(int _type, int frameType)
    {
        super(1);
        
        transform = null;
        billboard = false;
        trackTarget = true;
        hasFrames = false;
        
        baseScaleX = 1;
        facing = 1;
        
        scaleZ = 1;
        smoothScale = 0.01f;
        targetScale = 0.01f;
        locked = false;
        sequenceIndex = 0;
        
        frameOffsets = null;
        frameDurations = null;
        frameSequence = null;
        
        transform = null;
        
        smoothAngle = 0;
        
        sequenceStep = 0;
        frameTicks = 0;

        initType(_type);
        
        transform = new Transform();
        transform.setIdentity();
        
        this.type = _type;
        
        sprite = sprites[this.type];
        
        // Only shape-0 templates read the billboard flag from their second row; template 2 is the
        // one with a nonzero flag.
        if( spriteTemplates[ _type ][ 0 ][0] == 0 )
        {
            billboard = spriteTemplates[ _type ][ 1 ][0] != 0;
        }
                 
        if( frameType >= 0 )
        {            
            setFrameData( frameTables[frameType][0], frameTables[frameType][1], frameTables[frameType][2] );
        }
    }
    

    private static void initType(int tp)
    {
        // First template rows hold, in order: shape, two size values, a further ShapeMesh
        // argument, texture x and y, spans x and y, texture id, tiling flag, two appearance values
        // and three appearance flags. Only rows of exactly 15 entries are accepted, and the mesh
        // is created once per type.
        if( spriteTemplates[ tp ][0].length == 15 )    
        {
            if( sprites[ tp ] == null)
            {    
                sprites[ tp ] = new ShapeMesh( spriteTemplates[ tp ][0][0], spriteTemplates[ tp ][0][1], spriteTemplates[ tp ][0][2], spriteTemplates[ tp ][0][3] ); 
            
                boolean canTile = spriteTemplates[ tp ][0][9] != 0;
                sprites[ tp ].texture = TextureCache.create(2, spriteTemplates[ tp ][ 0 ][8], canTile, true, 241, 241, false, false);
            }        
        }
        else
        {   //unsupported template layout
            spriteTemplates[ tp ] = null;
        }     
    }   
    
    
    @Override
    public final void release()
    {
        frameOffsets = null;
        frameDurations = null;
        frameSequence = null;
        transform = null;
        
        if( sprites != null )
        {
            if( sprites[ type ] != null )
            {
                sprites[ type ].release();
            }
            // Clearing the slot makes the next constructor of this type create a fresh mesh
            // through initType.
            sprites[ type ] = null;
        }

        if( sprite != null )
        {
            sprite.release();
        }
        
        sprite = null;
    }

    @Override
    public void setType(int type) 
    {
    }
       

    @Override
    public final void setAxisPose(int x, int y, int z, int _angle, int rx, int ry, int rz) 
    {
        posX = x;
        posY = y;
        posZ = z;
        
        transform.setIdentity();
        // The rotation is applied after the translation, so it turns the sprite about its own
        // position.
        transform.postTranslate( posX / Config.unitScale, posY / Config.unitScale, posZ / Config.unitScale ); 
        angle = _angle;
        if( angle != 0 )
        {
            // Dividing by 11.37 converts angle units to degrees, so 1024 units turn about 90
            // degrees around the axis (rx, ry, rz).
            transform.postRotate( angle / 11.37f, rx, ry, rz );            
        }
    }

    
    @Override
    public final int getDrawRange()
    {
        return Config.longSpriteRange ? 3000 : 2000;
    }
    

    /**
     * sequence picks a sequence pair, and step is the step within it. The step selects a duration
     * pair, whose first value indexes the texture offsets.
     */
    public final void renderAt(Graphics3D g3d, int sequence, int step)
    {        
        // Draws the chosen step without touching the counters. For example, table 5 with sequence
        // 0 and step 2 reads pair 2 and draws frame 1 at offset (32,0).
        drawFrame( g3d, frameDurations[ (step + frameSequence[(sequence*2) + 0])*2 + 0] );
    }
    
    
    @Override
    public final void draw(Graphics3D g3d)
    {
        if( hasFrames )
        {
            // Ticks advance once per draw, so animation speed follows the draw rate.
            advanceFrame();
            drawAnimated(g3d);
        }
        else
        {
            sprite.render( g3d, transform );
        }        
    }    
    
////////////////////////////////////////////////////////////////////////


    private void drawFrame( Graphics3D g3d, int frame )
    {        
        // A -1 frame from the duration table, or any index past the last offset pair, draws
        // nothing, but the counters still advance.
        if( frame < 0 )
        {
            return; 
        }
        
        if( frame >= frameOffsets.length / 2 )
        {      
            return;
        }
        
        // aimAtCamera rebuilds transform from scratch, replacing any pose set by setAxisPose.
        if( sprite.getShape() == 2 )
        {                
            if( trackTarget )
            {
                aimAtCamera();
            }
        }

        sprite.setTextureOffset( frameOffsets[ 0 + frame*2 ], frameOffsets[ 1 + frame*2 ] );
        
        if( billboard )
        {
            // Billboards are drawn by renderSegment from the sprite position to the camera
            // position, ignoring transform.
            sprite.renderSegment(g3d, posX, posY, posZ, GameScreen.cameraX, GameScreen.cameraY, GameScreen.cameraZ );
        }
        else
        {  
            sprite.render( g3d, transform );
        }
        
        sprite.updateTransform();
    }

    
    private void setFrameData(int[] _frameOffsets, int[] _frameDurations, int[] _frameSequence)
    {
        frameOffsets = _frameOffsets;
        frameDurations = _frameDurations;
        frameSequence = _frameSequence;
        hasFrames = true;        
    }
    
    
    private void drawAnimated(Graphics3D g3d)
    {
        // sequenceStep is the step in the current sequence. It is added to the sequence start to
        // find the duration pair, whose first value is the texture frame.
        drawFrame( g3d, frameDurations[ ( sequenceStep + frameSequence[sequenceIndex*2 + 0] )*2 + 0] );
    }    

    
    public static void tickAll()
    {
        int texX, texY, spanX, spanY, imageH, imageW, anchor, edgeInset;    
        
        ShapeMesh sprite;
        
        // Walks template indices, so sprites slots beyond the template count are never touched,
        // and types without a created mesh are skipped.
        for( int t = 0; t < spriteTemplates.length; t++ )
        {
            sprite = sprites[ t ];
            if( sprite != null )
            {
                texX = spriteTemplates[t][0][4];
                texY = spriteTemplates[t][0][5];
                spanX = spriteTemplates[t][0][6];
                spanY = spriteTemplates[t][0][7];
                
                // A missing texture passes an image size of zero to setLayout.
                imageH = sprite.texture == null ? 0 : (int)sprite.texture.height;
                imageW = sprite.texture == null ? 0 : (int)sprite.texture.width; 
                
                sprite.setLayout(texX, texY, spanX, spanY, imageW, imageH);
                
                // Shape 2 reads an anchor pair from the second row (template 0: 3, 12). Shape 1
                // reads seven values (template 8: inset 35, then points 15,12, 15,18 and 0,15).
                // Shape 0 sets nothing here.
                anchor = spriteTemplates[t][1][0];

                switch(sprite.getShape()) 
                {
                    case 2:
                        sprite.setAnchor(anchor, spriteTemplates[t][1][1]);                    
                        break;

                    case 1:                    
                            edgeInset = spriteTemplates[t][1][0];
                            int tipX = spriteTemplates[t][1][1];
                            int tipY = spriteTemplates[t][1][2];
                            int cornerX = spriteTemplates[t][1][3];
                            int cornerY = spriteTemplates[t][1][4];
                            int tailX = spriteTemplates[t][1][5];
                            int tailY = spriteTemplates[t][1][  6];
                            sprite.setShapeParams(edgeInset, tipX, tipY, cornerX, cornerY, tailX, tailY);
                        break;
                }
                
                // Runs after the layout and shape parameters are set, and is followed by
                // appearance from template entries 10 to 14.
                sprite.buildMesh();                
                sprite.initAppearance(spriteTemplates[t][0][10], spriteTemplates[t][0][11], spriteTemplates[t][0][12] != 0, 
                                                                                                 spriteTemplates[t][0][13] != 0, spriteTemplates[t][0][14] != 0);
            }
        }        
    }
      
    
    private void advanceFrame()
    {
        // Example with table 5: at step 1, pair is 1, duration is 15 and seqLen is 3. After 16
        // calls the step becomes 2, and after step 2's 21 calls it wraps to 0.
        int pair = sequenceStep + frameSequence[sequenceIndex*2 + 0]; 
        int duration = frameDurations[ pair*2 + 1];
        
        int seqLen = frameSequence[sequenceIndex*2 + 1];
        
        // A frame stays for duration+1 calls, as the counter must climb from 0 to duration before
        // the step moves on. A duration of 1 shows for 2 draws.
        if( frameTicks >= duration )
        {            
            sequenceStep++;
            if( sequenceStep >= seqLen )
            {
                sequenceStep = 0;
            }
            
            frameTicks = 0;
        }
        else
    	{
    	    frameTicks++;	    
    	}        
    }
    
    
    private void aimAtCamera()
    {
        int xspd = GameScreen.playerCar.displaySpeed;
        
        int dx = GameScreen.cameraX - posX;
        int dy = GameScreen.cameraY - posY;

        int angle = GameScreen.cameraAngle;
        angle = FixedMath.positiveAngle(angle);
        // Adding half a turn (2048 units) reverses the camera heading.
        angle += 2048;
        
        int cos = FixedMath.cos(angle);
        int sin = FixedMath.sin(angle);
        
        // along and across are the camera offset rotated by that reversed heading. Shifting by 12
        // divides the products by 4096.
        int along = (( dx*cos + dy*sin) >> 12);
        
        int across = (( dy*cos - dx*sin) >> 12);

        // Example: along 500, across 0 and speed 10 give targetScale 40. Once out of range, it
        // decays by 5/8 per call (40, 25, 15.6, and so on to 1.49, then 0.93), then resets to 0.01
        // and unlocks.
        if( along < 800 && across > -300 && xspd > 0 )
        {
    	    locked = true;
    	    targetScale = xspd << 2;
        }
        else
        {
    	    targetScale = targetScale * 5.0f  / 8.0f;
            if( targetScale < 1 )
            {
                targetScale = 0.01f;
                locked = false; 
            }
        }

        // Moves 10/16 of the way toward targetScale per call, so from 0.01 toward 40 it becomes
        // about 25.0.
        smoothScale = (smoothScale * 6.0f + targetScale*10.0f) / 16.0f;
        
    	// Eases toward the reversed camera heading in the same way using integer division. It is
    	// not the sprite-to-camera angle computed below.
    	smoothAngle = (smoothAngle * 6 + angle*10) / 16;
            
        if( !locked )
        {
    	    angle = FixedMath.angle(dx, dy);
    	    angle = FixedMath.positiveAngle(angle);
    	    // The direction to the camera is made relative to the reversed heading and wrapped,
    	    // and its sign picks the mirror side.
    	    angle = angle + 4096 - FixedMath.positiveAngle(FixedMath.positiveAngle(GameScreen.cameraAngle) + 2048);
    	    angle = FixedMath.wrapAngle(angle);
            
            if( angle < 0 )
            {
                facing = 1;
            }
            else
            {
                facing = -1;
            }
        }
        
        transform.setIdentity();
        transform.postTranslate( posX / Config.unitScale, posY / Config.unitScale, posZ / Config.unitScale );
        transform.postRotate(smoothAngle / 11.37f, 0, 0, 1); // 4096 angle units = 360 degrees

        // Scales below 1 are floored to 0.01, which flattens X instead of reaching zero.
        if( smoothScale < 1 )
        {
            smoothScale = 0.01f;
        }
        // X stretches with speed, Y mirrors by facing, and Z keeps scaleZ.
        transform.postScale(smoothScale * baseScaleX, facing, scaleZ);
    }


}
