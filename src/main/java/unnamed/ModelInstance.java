/*
 * Places one track-side model in the world and draws it each frame, either as a sprite chosen by
 * distance or as projected lines, triangles and quads. prepare positions the instance beside the
 * track and either bakes world-space vertices into a pooled buffer or builds a per-instance model
 * matrix. draw then moves the vertices into camera space, flags those nearer than the near plane,
 * projects the rest into the shared static screenX/screenY arrays and walks the model's
 * primitives. The static scratch arrays hold 32 vertices and are shared by every instance, so draw
 * calls must not overlap, and prepare must have run once before a model draw because it creates
 * vertexBuf's entries.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ModelInstance {
   private Model model;
   /**
    * Sideways offset given to prepare; its sign picks the mirroring and which screen edge draw
    * culls against.
    */
   private long lateral;
   public long trackPos;
   private Grid world;
   /**
    * Camera-space scratch for one model's vertices, at most 32; entries are created by the first
    * prepare call and refilled by every draw.
    */
   private static FixedVec3[] vertexBuf;
   private Matrix modelMatrix;
   /**
    * modelMatrix followed by the camera, rebuilt on each draw of an unpooled instance.
    */
   private Matrix combinedMatrix;
   private FixedVec3 anchorPos;
   /**
    * Point that draw transforms to decide visibility, the screen anchor and the sprite placement.
    */
   private FixedVec3 renderPos;
   /**
    * True when lateral is zero or negative; it picks sprite mirroring and which corners of a
    * rectangle drawFace treats as left and right.
    */
   private boolean reversed;
   private boolean pooled;
   /**
    * Pool bucket and slot held by this instance, -1 when none is held so release has nothing to
    * free.
    */
   private int bucketIndex;
   private int slotIndex;
   private FixedVec3[] poolVertices;
   /**
    * Model dimension 1 in fixed point less 5242880, added to anchorPos.y by setPosition.
    */
   private long depthOffset;
   private boolean useSprite;
   private FixedVec3 scratchPos;
   /**
    * Scratch direction shared by all instances during an unpooled prepare.
    */
   private static Vec2 heading;
   /**
    * Largest positive world z of any renderPos reached by draw; nothing here lowers it.
    */
   public static long maxDepth;
   private boolean flatShaded;
   /**
    * Fog level recomputed on each draw and used for the colour of every primitive.
    */
   private int shade;
   private static boolean alwaysFill;
   private static int[] screenX = new int[32];
   private static int[] screenY = new int[32];
   private static boolean[] vertexClipped;
   /**
    * Only mode 0 reaches primitive drawing; the five-argument constructor sets 1, so such
    * instances show only when their model is a sprite model.
    */
   private byte mode;
   /**
    * Triangle clipping state: cutIndex is the primitive slot (1 to 3) whose clipped flag differs
    * from the other two, and cutA and cutB are the other two slots, looked up in nextA and nextB.
    */
   private int cutIndex = -1;
   private int cutA = -1;
   private int cutB = -1;
   /**
    * Indexed by cutIndex: 1 gives 3 and 2, 2 gives 1 and 3, 3 gives 2 and 1, so the three slots
    * cover the whole triangle.
    */
   private static final int[] nextA;
   private static final int[] nextB;
   /**
    * Points where the edges from the cut vertex toward cutA and cutB reach the near plane, filled
    * by clipFace.
    */
   private FixedVec3 clipA;
   private FixedVec3 clipB;
   /**
    * Two buckets of 32 reusable vertex buffers: bucket 0 buffers hold 16 points for models of 1 to
    * 16 vertices, bucket 1 buffers hold 32 for 17 to 32.
    */
   private static boolean[][] poolUsed = new boolean[2][32];
   private static FixedVec3[][][] pool = new FixedVec3[2][32][];
   /**
    * Scratch for the bucket and slot search in prepare, copied into the instance fields after it.
    */
   private static int poolBucket;
   private static int poolSlot;

   /**
    * Discards every pooled buffer and frees every slot; buffers already handed out stay with their
    * instances.
    */
   public static void resetPools() {
      poolUsed = new boolean[2][32];
      pool = new FixedVec3[2][32][];
   }

   /**
    * Frees the slot so a later prepare can reuse its buffer; poolVertices itself is kept, and a
    * second call does nothing because the indices are then -1.
    */
   public final void release() {
      int bi = this.bucketIndex;
      int si = this.slotIndex;
      if (bi >= 0 && si >= 0) {
         poolUsed[bi][si] = false;
      }
      this.bucketIndex = -1;
      this.slotIndex = -1;
   }

   /**
    * Places the model at pos without a matrix or pooled buffer and sets mode 1.
    */
   public ModelInstance(Model model, long trackPos, Grid world, FixedVec3 pos, Track track) {
      this.modelMatrix = new Matrix();
      this.combinedMatrix = new Matrix();
      this.anchorPos = new FixedVec3();
      this.renderPos = new FixedVec3();
      this.scratchPos = new FixedVec3();
      this.pooled = false;
      this.bucketIndex = -1;
      this.slotIndex = -1;
      this.mode = 0;
      this.clipA = new FixedVec3();
      this.clipB = new FixedVec3();
      this.world = world;
      this.model = model;
      this.reversed = false;
      this.useSprite = true;
      this.trackPos = trackPos;
      this.pooled = false;
      this.depthOffset = (long)this.model.dimensions[1] * 1048576L - 5242880L;
      this.mode = 1;
      this.setPosition(pos, trackPos);
   }

   /**
    * renderPos takes pos unchanged while anchorPos is raised by depthOffset.
    */
   public final void setPosition(FixedVec3 pos, long trackPos) {
      this.renderPos.copyFrom(pos);
      this.anchorPos.copyFrom(pos);
      this.anchorPos.y = this.anchorPos.y + this.depthOffset;
      this.trackPos = trackPos;
   }

   /**
    * Leaves model and world null, so prepare must run before draw.
    */
   public ModelInstance() {
      this.modelMatrix = new Matrix();
      this.combinedMatrix = new Matrix();
      this.anchorPos = new FixedVec3();
      this.renderPos = new FixedVec3();
      this.scratchPos = new FixedVec3();
      this.pooled = false;
      this.bucketIndex = -1;
      this.slotIndex = -1;
      this.mode = 0;
      this.clipA = new FixedVec3();
      this.clipB = new FixedVec3();
   }

   /**
    * Reuses this instance for a new model at trackPos, lateral units off the centre line. Pooled
    * instances bake world-space vertices once; others keep a model matrix applied per frame.
    */
   public final ModelInstance prepare(Model model, long trackPos, long lateral, Grid world, boolean pooled, boolean flatShaded) {
      this.flatShaded = flatShaded;
      // Both matrices are reset so nothing from a previous use of this instance survives.
      this.combinedMatrix.setIdentity();
      this.modelMatrix.setIdentity();
      short[] vd;
      int vlen = (vd = model.vertices).length;
      this.anchorPos.copyFrom(world.pointBeside(trackPos, lateral));
      // renderPos is taken at the same spot, passing the model's dimension 2 in fixed point as the
      // last offset argument.
      this.renderPos.copyFrom(world.pointBeside(trackPos, lateral, 0L, model.dimensions[2] * 1048576L));
      // Fills the shared vertexBuf on the first call; later calls find entry 0 set and skip this.
      if (vertexBuf[0] == null) {
         for(int i = 0; i < vertexBuf.length; ++i) {
            vertexBuf[i] = new FixedVec3();
         }
      }

      this.reversed = lateral <= 0L;
      if (pooled) {
         int nVerts = vlen / 3;
         FixedVec3[] buf = null;
         if (nVerts <= 0) {
            buf = null;
         } else {
            // buffers are grouped in buckets of 16 vertices
            poolBucket = (nVerts - 1) / 16;
            // Example: 20 vertices give bucket (20 - 1) / 16 = 1 and a 32-point buffer; more than
            // 32 vertices give bucket 2 or higher and no buffer.
            if (poolBucket >= 2) {
               buf = null;
            } else {
               boolean[] slots;
               // Searches from the highest slot down and claims the first free one; when none is
               // free poolSlot ends at -1.
               poolSlot = (slots = poolUsed[poolBucket]).length - 1;

               while(true) {
                  if (poolSlot < 0) {
                     buf = null;
                     break;
                  }

                  if (!slots[poolSlot]) {
                     slots[poolSlot] = true;
                     break;
                  }

                  --poolSlot;
               }

               if (poolSlot < 0) {
                  // Every slot is taken, so this instance gets a buffer of its own that no slot keeps.
                  buf = new FixedVec3[(poolBucket + 1) * 16];
                  for(int i = buf.length - 1; i >= 0; --i) {
                     buf[i] = new FixedVec3();
                  }
               } else {
                  // A slot's buffer is created on its first claim and kept in pool for every later
                  // instance that claims that slot.
                  if ((buf = pool[poolBucket][poolSlot]) == null) {
                     for(int i = (buf = new FixedVec3[(poolBucket + 1) * 16]).length - 1; i >= 0; --i) {
                        buf[i] = new FixedVec3();
                     }

                     pool[poolBucket][poolSlot] = buf;
                  }
               }
            }
         }

         // When the search found no slot, slotIndex is -1, so release leaves every slot untouched.
         this.bucketIndex = poolBucket;
         this.slotIndex = poolSlot;
         this.poolVertices = buf;
         int v = 0;

         // Bakes each vertex into world space beside the track, scaling the short coordinates to
         // fixed point and adding lateral to the first; for lateral zero or negative the first
         // coordinate is negated first, mirroring the model.
         for(int vi = 0; vi < vlen; vi += 3) {
            if (lateral > 0L) {
               this.poolVertices[v].copyFrom(
                  world.pointBeside(trackPos, (long)vd[vi] * 1048576L + lateral, (long)vd[vi + 1] * 1048576L, (long)vd[vi + 2] * 1048576L)
               );
            } else {
               this.poolVertices[v].copyFrom(
                  world.pointBeside(trackPos, (long)(-vd[vi]) * 1048576L + lateral, (long)vd[vi + 1] * 1048576L, (long)vd[vi + 2] * 1048576L)
               );
            }

            ++v;
         }
      } else {
         // Unpooled instances keep model-space vertices and a matrix built by Grid.setupCamera
         // from the track direction at trackPos, flattened to x and z and normalized, plus
         // anchorPos.
         FixedVec3 direction = world.directionAt(trackPos);
         heading.set(direction.x, direction.z);
         heading.normalize();
         Grid.setupCamera(this.modelMatrix, heading, this.anchorPos);
         if (lateral > 0L) {
            // mirror the model for the other side
            this.modelMatrix.m00 = -this.modelMatrix.m00;
            this.modelMatrix.m10 = -this.modelMatrix.m10;
            this.modelMatrix.m20 = -this.modelMatrix.m20;
         }
      }

      // Stored last; draw reads these fields.
      this.lateral = lateral;
      this.world = world;
      this.model = model;
      this.trackPos = trackPos;
      this.pooled = pooled;
      return this;
   }

   /**
    * Draws nothing when the model is hidden or renderPos lies nearer than the near plane; sprite
    * models return after the sprite branch, and other models draw only in mode 0. camPos sets the
    * fog shade, distance picks the sprite frame, and car, when not null, supplies the gauge bar in
    * stage 1.
    */
   public final void draw(Graphics g, long camPos, long distance, Car car) {
      try {
         if (this.model.hidden) {
            return;
         }

         this.scratchPos.copyFrom(this.renderPos);
         this.world.camera.transformPoint(this.scratchPos);
         // 83886080 is the near-plane depth also used for vertices and in clipFace; anything
         // nearer is not projected.
         if (this.scratchPos.z < 83886080L) {
            return;
         }

         int scrX = Grid.screenX(this.scratchPos);
         int scrY = Grid.screenY(this.scratchPos);
         // Tracks world z, not the camera-space z checked above.
         if (this.renderPos.z > 0L && this.renderPos.z > maxDepth) {
            maxDepth = this.renderPos.z;
         }

         if (this.model.spriteModel) {
            // Frame thresholds grow as 0, 1, 3, 6, 10, 15 steps: distance/stepSize of 0 gives
            // frame 0, 1 or 2 gives 2, 3 to 5 gives 3, 6 to 9 gives 4, 10 to 14 gives 5, and 15 or
            // more gives 6, so nothing is drawn.
            int i = (int)(distance / Grid.stepSize);
            int threshold = 0;
            int index;
            for(index = 0; index < 6; ++index) {
               threshold += index;
               if (i < threshold) {
                  break;
               }
            }

            int frame = Math.max(i > 0 ? index : index - 1, 0);
            if (frame < 6) {
               Image[] ss = this.model.spriteSets[0].frames;
               int width = ss[frame].getWidth();
               int sh = ss[frame].getHeight();
               if (this.useSprite) {
                  // Sprites are anchored at their bottom centre on the projected point.
                  g.drawImage(ss[frame], scrX - width / 2, scrY - sh, 0);
                  if (MainCanvas.stageId == 1 && car != null && car.gaugePercent > 0) {
                     // The gauge bar, one eighth of the sprite high, sits just above it and is
                     // filled in proportion to gaugePercent, e.g. width 40 at 50 gives 20 pixels;
                     // gaugeCritical only changes the two colours.
                     int greenBarWidth = width * car.gaugePercent / 100;
                     if (car.gaugeCritical) {
                        g.setColor(16750848);
                        g.fillRect(scrX - width / 2, scrY - (sh >> 3) - sh, greenBarWidth, sh >> 3);
                        g.setColor(16711680);
                        g.drawRect(scrX - width / 2, scrY - (sh >> 3) - sh, width, sh >> 3);
                     } else {
                        g.setColor(16776960);
                        g.fillRect(scrX - width / 2, scrY - (sh >> 3) - sh, greenBarWidth, sh >> 3);
                        g.setColor(16750848);
                        g.drawRect(scrX - width / 2, scrY - (sh >> 3) - sh, width, sh >> 3);
                     }
                  }
               } else if (!this.reversed && this.model.mirrorable) {
                  DrawUtil.drawRegion(g, ss[frame], 0, 0, width, sh, 2, scrX - width / 2, scrY - sh, 0);
               } else {
                  g.drawImage(ss[frame], scrX - width / 2, scrY - sh, 0);
               }
            }
            return;
         }

         switch(this.mode) {
            case 0:
               // Skips the model when its anchor, widened by half of dimension 0, lies fully past
               // the screen edge on its own side, or below y 208.
               if (this.lateral < 0L && scrX + this.model.dimensions[0] / 2 < 0
                  || this.lateral > 0L && scrX - this.model.dimensions[0] / 2 > 176
                  || scrY > 208) {
                  break;
               }

               boolean anyClipped = false;
               // Unpooled: combined = camera × model, since multiply applies its argument after
               // this, and each vertex is scaled to fixed point before transforming. Pooled: only
               // the camera is applied to the baked world vertices.
               if (!this.pooled) {
                  this.combinedMatrix.copyFrom(this.modelMatrix);
                  this.combinedMatrix.multiply(this.world.camera);
                  int v = 0;
                  int vlen = this.model.vertices.length;
                  for(int vi = 0; vi < vlen; vi += 3) {
                     vertexBuf[v].set((long)this.model.vertices[vi] * 1048576L, (long)this.model.vertices[vi + 1] * 1048576L, (long)this.model.vertices[vi + 2] * 1048576L);
                     this.combinedMatrix.transformPoint(vertexBuf[v]);
                     // A vertex nearer than the near plane gets no new screen position; its
                     // screenX/screenY entries keep older values and may only be read while
                     // vertexClipped is false.
                     boolean clipped = vertexBuf[v].z < 83886080L;
                     anyClipped |= clipped;
                     vertexClipped[v] = clipped;
                     if (!clipped) {
                        screenX[v] = Grid.screenX(vertexBuf[v]);
                        screenY[v] = Grid.screenY(vertexBuf[v]);
                     }
                     ++v;
                  }
               } else {
                  int vertexCount = this.model.vertices.length / 3;
                  this.world.camera.transformPoints(this.poolVertices, vertexBuf, vertexCount);

                  for(int v = 0; v < vertexCount; ++v) {
                     boolean clipped = vertexBuf[v].z < 83886080L;
                     anyClipped |= clipped;
                     vertexClipped[v] = clipped;
                     if (!clipped) {
                        screenX[v] = Grid.screenX(vertexBuf[v]);
                        screenY[v] = Grid.screenY(vertexBuf[v]);
                     }
                  }
               }

               // shade level 0..16 by distance along the lap
               this.shade = (int)((this.trackPos - camPos + this.world.track.length) % this.world.track.length / Grid.bandWidth);
               // Adding the track length before the modulo keeps the gap non-negative when
               // trackPos is behind camPos, e.g. length 1000, trackPos 100, camPos 900 give (100 -
               // 900 + 1000) % 1000 = 200. Inverting makes a gap under one band 16, full base
               // colour in shadeColor, and 16 bands 0, pure fog.
               this.shade = 16 - this.shade;
               int pos = 0;
               int[] prim;
               // primitiveAt returns null after the last record; slot 0 is the type: 1 a line
               // (colour in slot 3), 2 a triangle (colour in slot 4), 3 a quad handled by drawFace
               // (colour in slot 5).
               while((prim = this.model.primitiveAt(pos)) != null) {
                  pos += Model.primitiveStride;
                  switch(prim[0]) {
                     case 1:
                        if (this.flatShaded) {
                           g.setColor(this.model.colors[prim[3]]);
                        } else {
                           g.setColor(shadeColor(this.model.colors[prim[3]], -this.shade));
                        }

                        if (!vertexClipped[prim[1]] && !vertexClipped[prim[2]]) {
                           g.drawLine(screenX[prim[1]], screenY[prim[1]], screenX[prim[2]], screenY[prim[2]]);
                        }
                        break;
                     case 2:
                        if (this.flatShaded) {
                           g.setColor(this.model.colors[prim[4]]);
                        } else {
                           g.setColor(shadeColor(this.model.colors[prim[4]], -this.shade));
                        }

                        // 0: skip, 1: draw whole triangle, 2: draw triangle cut at the near plane
                        int drawMode = 1;
                        // Per-triangle clipping runs only when some vertex of the model is
                        // clipped; otherwise each triangle is drawn whole.
                        if (anyClipped) {
                           boolean allClipped = vertexClipped[prim[1]] && vertexClipped[prim[2]] && vertexClipped[prim[3]];
                           boolean someClipped = vertexClipped[prim[1]] || vertexClipped[prim[2]] || vertexClipped[prim[3]];
                           if (allClipped) {
                              drawMode = 0;
                           } else if (someClipped) {
                              // Finds the odd vertex out: if slots 1 and 2 agree, slot 3 differs;
                              // if 1 and 3 agree, slot 2; otherwise slot 1.
                              if (vertexClipped[prim[1]] == vertexClipped[prim[2]]) {
                                 this.cutIndex = 3;
                              } else if (vertexClipped[prim[1]] == vertexClipped[prim[3]]) {
                                 this.cutIndex = 2;
                              } else {
                                 this.cutIndex = 1;
                              }

                              this.cutA = nextA[this.cutIndex];
                              this.cutB = nextB[this.cutIndex];
                              // When clipFace cannot interpolate because an edge has no change in
                              // depth, the whole triangle is drawn instead.
                              drawMode = this.clipFace(prim) ? 2 : 1;
                           } else {
                              drawMode = 1;
                           }
                        }

                        switch(drawMode) {
                           case 1:
                              int x0 = screenX[prim[1]];
                              int y0 = screenY[prim[1]];
                              int x1 = screenX[prim[2]];
                              int y1 = screenY[prim[2]];
                              int x2 = screenX[prim[3]];
                              int y2 = screenY[prim[3]];
                              if (alwaysFill) {
                                 fillTriangle(g, x0, y0, x1, y1, x2, y2);
                              } else {
                                 // Manhattan edge lengths; a triangle with any edge under 20
                                 // pixels is skipped, which applies only while alwaysFill is
                                 // false.
                                 int edge01 = Math.abs(x0 - x1) + Math.abs(y0 - y1);
                                 int edge12 = Math.abs(x1 - x2) + Math.abs(y1 - y2);
                                 int edge20 = Math.abs(x2 - x0) + Math.abs(y2 - y0);
                                 if (edge01 >= 20 && edge12 >= 20 && edge20 >= 20) {
                                    fillTriangle(g, x0, y0, x1, y1, x2, y2);
                                 }
                              }
                              break;
                           case 2:
                              if (this.cutIndex != -1 && this.cutA != -1 && this.cutB != -1) {
                                 // Cut vertex behind the plane: the visible part is the
                                 // quadrilateral clipA, cutA, cutB, clipB, filled as two triangles
                                 // sharing clipA and cutB.
                                 if (vertexClipped[prim[this.cutIndex]]) {
                                    fillTriangle(
                                       g,
                                       Grid.screenX(this.clipA),
                                       Grid.screenY(this.clipA),
                                       Grid.screenX(vertexBuf[prim[this.cutA]]),
                                       Grid.screenY(vertexBuf[prim[this.cutA]]),
                                       Grid.screenX(vertexBuf[prim[this.cutB]]),
                                       Grid.screenY(vertexBuf[prim[this.cutB]])
                                    );
                                    fillTriangle(
                                       g,
                                       Grid.screenX(this.clipA),
                                       Grid.screenY(this.clipA),
                                       Grid.screenX(this.clipB),
                                       Grid.screenY(this.clipB),
                                       Grid.screenX(vertexBuf[prim[this.cutB]]),
                                       Grid.screenY(vertexBuf[prim[this.cutB]])
                                    );
                                 } else {
                                    // Cut vertex in front: only the triangle from the two crossing
                                    // points to that vertex is visible.
                                    fillTriangle(
                                       g,
                                       Grid.screenX(this.clipA),
                                       Grid.screenY(this.clipA),
                                       Grid.screenX(this.clipB),
                                       Grid.screenY(this.clipB),
                                       Grid.screenX(vertexBuf[prim[this.cutIndex]]),
                                       Grid.screenY(vertexBuf[prim[this.cutIndex]])
                                    );
                                 }
                              }
                              break;
                           default:
                              break;
                        }
                        break;
                     case 3:
                        this.drawFace(g, prim);
                        break;
                     default:
                        break;
                  }
               }

               // Lowers the world's horizonLimit to this model's anchor y when that y lies between
               // 160 and the current limit.
               if (scrY > 160 && scrY < this.world.horizonLimit) {
                  this.world.horizonLimit = scrY;
               }
               break;
            default:
               break;
         }
      } catch (Exception e) {
         // drawing errors are ignored
      }
   }

   /**
    * Fills a quad only when all four vertices lie in front of the near plane; corners that line up
    * as an axis-aligned rectangle take one fillRect, any other shape two triangles, 1-2-3 and
    * 3-4-1.
    */
   private void drawFace(Graphics g, int[] faceData) {
      if (!vertexClipped[faceData[1]] && !vertexClipped[faceData[2]] && !vertexClipped[faceData[3]] && !vertexClipped[faceData[4]]) {
         int x0 = screenX[faceData[1]];
         int y0 = screenY[faceData[1]];
         int x1 = screenX[faceData[2]];
         int y1 = screenY[faceData[2]];
         int x2 = screenX[faceData[3]];
         int y2 = screenY[faceData[3]];
         int x3 = screenX[faceData[4]];
         int y3 = screenY[faceData[4]];
         if (this.flatShaded) {
            g.setColor(this.model.colors[faceData[5]]);
         } else {
            g.setColor(shadeColor(this.model.colors[faceData[5]], -this.shade));
         }

         if (y3 == y2 && y0 == y1 && x0 == x3 && x1 == x2) {
            // axis-aligned quad: draw as a rectangle
            if (vertexClipped[faceData[1]] || vertexClipped[faceData[2]] || vertexClipped[faceData[3]]) {
               return;
            }

            // Mirroring swaps which of corners 1 and 2 is on the left, so reversed decides which
            // gives the x and width; the height runs from the right corner down to corner 3.
            int right = 1;
            int left = 2;
            if (!this.reversed) {
               right = 2;
               left = 1;
            }

            g.fillRect(screenX[faceData[left]], screenY[faceData[left]], screenX[faceData[right]] - screenX[faceData[left]], screenY[faceData[3]] - screenY[faceData[right]]);
         } else {
            fillTriangle(g, screenX[faceData[1]], screenY[faceData[1]], screenX[faceData[2]], screenY[faceData[2]], screenX[faceData[3]], screenY[faceData[3]]);
            fillTriangle(g, screenX[faceData[3]], screenY[faceData[3]], screenX[faceData[4]], screenY[faceData[4]], screenX[faceData[1]], screenY[faceData[1]]);
         }

      }
   }

   private static void fillTriangle(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2) {
      g.fillTriangle(x0, y0, x1, y1, x2, y2);
   }

   // computes where the edges towards the cut vertex cross the near plane
   private boolean clipFace(int[] faceData) {
      FixedVec3 vertexA = vertexBuf[faceData[this.cutA]];
      FixedVec3 vertexB = vertexBuf[faceData[this.cutB]];
      FixedVec3 cutVertex = vertexBuf[faceData[this.cutIndex]];
      long za = vertexA.z;
      long zb = vertexB.z;
      long zc = cutVertex.z;
      // Equal depths would divide by zero, so returning false makes the caller draw the triangle
      // whole.
      if (za == zc || zb == zc) {
         return false;
      }

      // t is the fixed-point fraction from the cut vertex toward vertexA where z reaches 83886080,
      // e.g. zc = 41943040 and za = 125829120 give (41943040 << 20) / 83886080 = 524288, one half,
      // so clipA lands halfway along the edge.
      long t0 = ((83886080L - zc) << 20) / (za - zc);
      this.clipA.copyFrom(vertexA);
      this.clipA.subtract(cutVertex);
      this.clipA.scale(t0);
      this.clipA.add(cutVertex);
      long t1 = ((83886080L - zc) << 20) / (zb - zc);
      this.clipB.copyFrom(vertexB);
      this.clipB.subtract(cutVertex);
      this.clipB.scale(t1);
      this.clipB.add(cutVertex);
      return true;
   }

   /**
    * Blends each 8-bit channel of baseColor toward Track.fogColor in sixteenths after dropping the
    * sign of depth: 16 keeps baseColor, 0 gives the fog colour, 8 averages the two.
    */
   private static int shadeColor(int baseColor, int depth) {
      int fogColor = Track.fogColor;
      depth = Math.abs(depth);
      return ((baseColor & 255) * depth >> 4) + ((fogColor & 255) * (16 - depth) >> 4)
         + ((((baseColor >> 8 & 255) * depth >> 4) + ((fogColor >> 8 & 255) * (16 - depth) >> 4)) << 8)
         + ((((baseColor >> 16 & 255) * depth >> 4) + ((fogColor >> 16 & 255) * (16 - depth) >> 4)) << 16);
   }

   static {
      nextA = new int[]{0, 3, 1, 2};
      nextB = new int[]{0, 2, 3, 1};
      // 32 entries match the screenX/screenY sizes and the largest pooled buffer.
      vertexBuf = new FixedVec3[32];
      vertexClipped = new boolean[32];
      heading = new Vec2();
      maxDepth = 0L;
      alwaysFill = true;
   }
}
