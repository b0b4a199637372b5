/*
 * Builds a scene from a level resource in stages. loadStep(0) reads the header (background image
 * id, fill color, position and size), and each later call parses up to 8 entity records, passes
 * each to handleEvent and adds the accepted ones as sprites. The returned step is handed back in
 * by the caller (PetRoomScreen keeps it in its progress field) and climbs by tickStep. Once it
 * reaches 100, the raw bytes are released and the base loader continues. paintSprites draws either
 * the background image or a fill color before the sprites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene built from a level resource whose entities are read over several loadStep calls.
 * Coordinates are 20.12 fixed point.
 */
public class LevelScene extends SpriteGroup {
    /**
     * When false, paintSprites skips the clip and the background and only draws the sprites.
     */
    public boolean drawsBackground;
    public int sceneId;
    /**
     * Fill color read from the header, used only when no background image was loaded.
     */
    public int bgColor;
    public Image background;
    public byte[] loadingText;
    /**
     * Raw resource bytes, held from step 0 until loading reaches 100 and then dropped. The entity
     * branch of loadStep runs only while this is non-null.
     */
    private byte[] levelData;
    private int entityCount;
    /**
     * Counts every record consumed, unknown types included, so the batch size shrinks as the end
     * of entityCount approaches.
     */
    private int entitiesRead;
    /**
     * Read cursor into levelData. Each read is followed by advancing it by that field's size, so
     * the read order must match the byte layout exactly.
     */
    private int dataOffset;
    /**
     * Amount added to the step per entity batch, sized so the batches of 8 bring the step from 1
     * to roughly 100.
     */
    private int tickStep;

    public LevelScene(int sceneId) {
        PetsApp game = (PetsApp) GameApp.instance;
        this.sceneId = sceneId;
        this.drawsBackground = true;
        // Only these scene ids get a loading text. For 74, an age other than 0 or 1 leaves it
        // null.
        switch (sceneId) {
            default:
                break;

            case 69:
                this.loadingText = GameApp.getStringBytes(268);
                break;

            case 70:
                this.loadingText = GameApp.getStringBytes(1);
                break;

            case 74:
                if (game.getAge() == 0) {
                    this.loadingText = GameApp.getStringBytes(176);
                } else if (game.getAge() == 1) {
                    this.loadingText = GameApp.getStringBytes(175);
                }
        }

    }

    /**
     * Tag 99 becomes leftKeyLabel and 98 rightKeyLabel, and both are hidden. Always returns true
     * here, so every created entity is added unless a subclass rejects it.
     */
    public boolean handleEvent(Entity entity) {
        int tag;
        if ((tag = entity.tag) == 99) {
            this.leftKeyLabel = entity;
            entity.visible = false;
        } else if (tag == 98) {
            this.rightKeyLabel = entity;
            entity.visible = false;
        }

        return true;
    }

    /**
     * Drops the background image reference, then returns whatever the base dispose returns.
     */
    public int dispose() {
        if (this.background != null) {
            this.background = null;
        }

        return super.dispose();
    }

    /**
     * Step 0 reads the header and returns 1. Any later step parses one batch and adds tickStep,
     * and at 100 or more levelData is freed and the result of the base loadStep(0) is returned.
     * With a negative sceneId, the step comes back unchanged and nothing is read.
     */
    public int loadStep(int step) {
        if (this.sceneId > -1) {
            // Holds x, y, width and height in 20.12 until setBounds turns them into edges.
            int[] localBounds = new int[4];
            if (step == 0) {
                this.dataOffset = 0;
                this.levelData = GameApp.loadResourceBytes(this.sceneId);
                // The first 4 bytes of the resource are skipped. The entity count is the next byte
                // read unsigned, so it ranges from 0 to 255.
                this.dataOffset += 4;
                this.entityCount = this.levelData[this.dataOffset] & 255;
                ++this.dataOffset;
                // Up to 8 entities fit one batch, so a tickStep of 100 finishes after a single
                // entity call.
                if (this.entityCount <= 8) {
                    this.tickStep = 100;
                } else {
                    // 409600 is 100 in 20.12, and entityCount << 12 >> 3 is entityCount / 8, so
                    // the quotient shifted back down is about 800 / entityCount. For example, 20
                    // entities give 40, and the batches of 8, 8 and 4 take the step from 1 to 41,
                    // 81 and 121.
                    this.tickStep = GameApp.divFixed(409600, this.entityCount << 12 >> 3) >> 12;
                }

                int imageId = GameApp.readIntLE(this.levelData, this.dataOffset);
                this.dataOffset += 4;
                // An image id below 0 means no image, which leaves paintSprites filling with
                // bgColor.
                if (imageId > -1) {
                    this.background = GameApp.loadImage(imageId, 0);
                }

                this.bgColor = GameApp.readIntLE(this.levelData, this.dataOffset);
                this.dataOffset += 4;
                localBounds[0] = GameApp.readShortLE(this.levelData, this.dataOffset) << 12;
                this.dataOffset += 2;
                localBounds[1] = GameApp.readShortLE(this.levelData, this.dataOffset) << 12;
                this.dataOffset += 2;
                // Two header bytes between y and width are skipped.
                this.dataOffset += 2;
                localBounds[2] = GameApp.readShortLE(this.levelData, this.dataOffset) << 12;
                this.width = localBounds[2];
                this.dataOffset += 2;
                localBounds[3] = GameApp.readShortLE(this.levelData, this.dataOffset) << 12;
                this.height = localBounds[3];
                this.dataOffset += 2;
                // setBounds takes edges: left and top are the position, and right and bottom are
                // position plus size.
                this.setBounds(localBounds[0], localBounds[1], localBounds[0] + localBounds[2], localBounds[1] + localBounds[3]);
                // Returning 1 rather than 0 sends the next call into the entity branch.
                step = 1;
            } else if (this.levelData != null) {
                // read at most 8 entities per call
                int batch = 8;
                // With fewer than 8 records left only the remainder is read. With none left the
                // batch is 0 and only the step advances.
                if (this.entityCount - this.entitiesRead >= 0 && this.entityCount - this.entitiesRead < 8) {
                    batch = this.entityCount - this.entitiesRead;
                }

                for (int n = 0; n < batch; ++n) {
                    // Record layout: type byte, then for known types tag, param, visible byte,
                    // x, y, a signed short, width and height, plus type-specific fields. Any other
                    // type consumes only its type byte.
                    int type = this.levelData[this.dataOffset] & 255;
                    ++this.dataOffset;
                    ++this.entitiesRead;
                    Entity created;
                    switch (type) {
                        default:
                            created = null;
                            break;

                        case 1:
                            created = new Entity();
                            break;

                        case 2:
                            created = new AnimSprite();
                            break;

                        case 3:
                            created = new TextField();
                            break;

                        case 4:
                            created = new GaugeBar();
                    }

                    // Unknown types yield null and nothing more of their record is read, so the
                    // following byte is taken as the next record's type.
                    if (created != null) {
                        int tagValue = GameApp.readIntLE(this.levelData, this.dataOffset);
                        this.dataOffset += 4;
                        created.tag = tagValue;
                        int paramValue = GameApp.readIntLE(this.levelData, this.dataOffset);
                        this.dataOffset += 4;
                        created.param = paramValue;
                        int visibleFlag = this.levelData[this.dataOffset] & 255;
                        ++this.dataOffset;
                        if (visibleFlag == 0) {
                            created.visible = false;
                        } else {
                            created.visible = true;
                        }

                        created.posX = GameApp.readShortLE(this.levelData, this.dataOffset) << 12;
                        this.dataOffset += 2;
                        created.posY = GameApp.readShortLE(this.levelData, this.dataOffset) << 12;
                        this.dataOffset += 2;
                        int depth;
                        // stored unsigned; values from 0x8000 on are negative
                        if ((depth = GameApp.readShortLE(this.levelData, this.dataOffset) << 12) >= 134217728) {
                            // For example, a raw 0xFFFF gives 65535 << 12 minus 65536 << 12, which
                            // is -4096, or -1 in 20.12.
                            depth -= 268435456;
                        }

                        created.setZOrder(depth);
                        this.dataOffset += 2;
                        created.width = GameApp.readShortLE(this.levelData, this.dataOffset) << 12;
                        this.dataOffset += 2;
                        created.height = GameApp.readShortLE(this.levelData, this.dataOffset) << 12;
                        this.dataOffset += 2;
                        // Called after width and height are set so the bounds match the new
                        // position and size.
                        created.updateBounds();
                        if (type == 2) {
                            int animId = GameApp.readIntLE(this.levelData, this.dataOffset);
                            this.dataOffset += 4;
                            int sequence = this.levelData[this.dataOffset] & 255;
                            ++this.dataOffset;
                            // The sequence byte is consumed either way, but it is applied only
                            // when the animation loads.
                            if (animId > -1 && created.load(animId)) {
                                ((AnimSprite) created).setSequence(sequence, 0, false);
                            }
                        } else if (type == 3) {
                            int textId = GameApp.readIntLE(this.levelData, this.dataOffset);
                            this.dataOffset += 4;
                            if (textId > -1) {
                                ((TextField) created).setTextId(textId);
                            }

                            // Four bytes after the text id are skipped.
                            this.dataOffset += 4;
                            int format = this.levelData[this.dataOffset] & 255;
                            ++this.dataOffset;
                            ((TextField) created).alignment = format >> 4 & 15;
                            ((TextField) created).style = format & 15;
                            int backColor = GameApp.readIntLE(this.levelData, this.dataOffset);
                            this.dataOffset += 4;
                            ((TextField) created).backColor = backColor;
                            int frameColor = GameApp.readIntLE(this.levelData, this.dataOffset);
                            this.dataOffset += 4;
                            ((TextField) created).frameColor = frameColor;
                        }

                        // Rejected entities are flagged and queued in removed instead of being
                        // added.
                        if (this.handleEvent(created)) {
                            this.addSprite(created);
                        } else {
                            created.markedForRemoval = true;
                            this.removed.add(created);
                        }
                    }
                }

                // One batch advances the step by tickStep, however many records it held.
                step += this.tickStep;
            }

            // Checked after both branches. The header branch returns 1, so this only fires after
            // entity batches.
            if (step >= 100) {
                if (this.levelData != null) {
                    this.levelData = null;
                }

                return super.loadStep(0);
            }
        }

        return step;
    }

    public void paintSprites(Graphics g) {
        if (this.drawsBackground) {
            // Clip and fill use the bounds shifted to pixels, and the image is drawn at posX and
            // posY with anchor 0, its top-left.
            g.setClip(this.bounds[0] >> 12, this.bounds[1] >> 12, this.bounds[2] >> 12, this.bounds[3] >> 12);
            if (this.background != null) {
                g.drawImage(this.background, this.posX >> 12, this.posY >> 12, 0);
            } else {
                g.setColor(this.bgColor);
                g.fillRect(this.bounds[0] >> 12, this.bounds[1] >> 12, this.boundsWidth >> 12, this.boundsHeight >> 12);
            }
        }

        // Sprites are painted after the background so they appear on top of it.
        super.paintSprites(g);
    }
}
