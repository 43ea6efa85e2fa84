/*
 * Keeps a fixed array of Particle objects and drives it in two separate ways. Built with a host
 * Unit, it lays out a bullet pattern from the host's barrageType, variant, kind and direction.
 * update then moves each bullet, counts down its life, applies hits to other sprites or to the
 * player, and sets finished once every slot is spent, while paint or drawImages draw what remains.
 * Built with only a count, it acts as a weather layer: moveAll respawns and drifts particles
 * across the screen, and paintWeather draws them as white dots or rain frames. advance is a
 * separate stepper whose velocity scaling matches the type -1 spray.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ============================================================
// 弹幕系统 Bullet / Curtain
// 弹幕对象，飞行 / 散射 / 定向 多种模式，粒子池实现
// 负责所有弹幕的飞行轨迹、碰撞检测、渲染绘制
// ============================================================

public class Barrage {
    public static final byte KIND_SPARK = 0;
    public static final byte KIND_RING = 1;
    static int[] frameSpeeds = {15, 18, 20, 21, 26, 30};
    static int[] frameSpeedsAlt = {15, 18, 35, 22, 26, 30};

    /**
     * Cosines in thousandths for 24 steps of 15 degrees, where index i stands for 15·i degrees, so
     * index 4 (60 degrees) holds 500 and index 6 (90 degrees) holds 0.
     */
    int[] cosTable = {1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -256, 0, 256, 500, 707, 866, 966};

    /**
     * Sines in thousandths on the same 15-degree index, so entry i of both tables gives a
     * direction scaled by 1000, the scale createAt divides back out.
     */
    int[] sinTable = {0, 256, 500, 707, 866, 966, 1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -256};

    /**
     * Direction codes for createDirected: all 16 fire a full ring when host.variant is 1, and the
     * first 8 (four axes and four diagonals) fire when host.kind is 5.
     */
    byte[] sequence = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    /**
     * Set by update once no slot holds a live particle; from then on update and paint return at
     * once, so a finished barrage stays finished.
     */
    boolean finished;
    Particle[] particles;
    int index;
    /**
     * Counts update calls that pass the finished check, including calls made with an empty
     * particles array.
     */
    int tick;

    static int sequenceId;
    Image[] images;
    GameCanvas game;
    byte kind; // 弹幕类型
    Unit host; // 发射者
    /**
     * Copied from host.barrageType at construction; -1 selects the red spray both in initParticles
     * and in paint.
     */
    int type;
    /**
     * Host direction captured once at construction, so turning the host later does not bend the
     * pattern; it picks the kind 4 fan and the kind 15 beam axis.
     */
    byte mode; // 方向模式

    /**
     * This constructor sets no host or game, so only methods that read neither, such as moveAll
     * and paintWeather, can be used with it. Entries start with life 11..20.
     */
    public Barrage(int count) {
        particles = new Particle[count];
        for (int i = 0; i < count; i++) {
            particles[i] = new Particle();
            particles[i].life = 20 - Math.abs(MainCanvas.random.nextInt() % 10);
        }
    }

    /**
     * host must be non-null, since barrageType and the pattern fields are read from it at once,
     * and game is kept for the collision checks in update.
     */
    public Barrage(byte kind, Unit host, GameCanvas gameCanvas, int x, int y) {
        this.kind = kind;
        this.host = host;
        game = gameCanvas;
        finished = false;
        type = this.host.barrageType;
        initParticles(x, y);
    }

    /**
     * Branches are tried in order: barrageType -1, then variant 1, then kind 15, 4 and 5, so a
     * host matching several gets the first. When none match, the eight slots stay null, and
     * update, paint and drawImages skip null slots.
     */
    private void initParticles(int x, int y) {
        mode = host.direction;
        particles = new Particle[8];
        if (type == -1) {
            for (int k = 0; k < particles.length; k++) {
                particles[k] = new Particle();
                // nextInt() % 5 ranges over -4..4, so each particle starts within 4 px of the
                // origin on each axis.
                particles[k].x = MainCanvas.random.nextInt() % 5 + x;
                particles[k].y = MainCanvas.random.nextInt() % 5 + y;
                particles[k].vx = MainCanvas.random.nextInt() % 10 * 200 + 1;
                particles[k].vy = MainCanvas.random.nextInt() % 10 * 200 + 1;
                particles[k].gravity = 100;
                particles[k].life = 10;
                particles[k].size =
                        Math.abs(MainCanvas.random.nextInt()) % 2 + 1;
            }
        } else if (host.variant == 1) {
            particles = new Particle[16];
            for (int k = 0; k < 16; k++) {
                particles[k] = createDirected(sequence[k], x, y);
            }
        } else if (host.kind == 15) {
            particles = new Particle[1];
            particles[0] = createDirected(mode, x, y);
        } else if (host.kind == 4) {
            particles = new Particle[3];
            // If mode is outside 1..4, order stays all zero, and direction 0 matches no case in
            // createDirected, so all three bullets stand still.
            int[] order = new int[3];
            switch (mode) {
                case 1:
                    // Each fan is the facing direction with one code on either side: for mode 1,
                    // code 1 moves (0, 8) per update while codes 9 and 16 move (-3, 7) and (3, 7)
                    // after integer division.
                    order = new int[]{9, 1, 16};
                    break;
                case 2:
                    order = new int[]{10, 2, 13};
                    break;
                case 3:
                    order = new int[]{14, 3, 11};
                    break;
                case 4:
                    order = new int[]{15, 4, 12};
                    break;
            }
            for (int k = 0; k < 3; k++) {
                particles[k] = createDirected(order[k], x, y);
            }
        } else if (host.kind == 5) {
            particles = new Particle[8];
            for (int k = 0; k < 8; k++) {
                particles[k] = createDirected(sequence[k], x, y);
            }
        }
    }

    /**
     * Spawns at the host's position with vx -2..2 and vy 0..5; gravity is stored, but only advance
     * reads it.
     */
    public Particle createRandomBullet() {
        Particle p = new Particle();
        p.x = host.posX;
        p.y = host.posY;
        p.vx = MainCanvas.random.nextInt() % 3;
        p.vy = Math.abs(MainCanvas.random.nextInt()) % 6;
        p.gravity = 1;
        p.life = 20;
        p.size = 0;
        return p;
    }

    /**
     * x lands within 39 px either side of host.posX and y within 39 px of posY minus screenY; it
     * then falls 6 px per update, drifting -1..1 px sideways, for 36 updates.
     */
    public Particle createSpread() {
        Particle p = new Particle();
        p.x = host.posX + MainCanvas.random.nextInt() % 40;
        p.y =
                host.posY - host.screenY + MainCanvas.random.nextInt() % 40;
        p.vx = MainCanvas.random.nextInt() % 2;
        p.vy = 6;
        p.gravity = 0;
        p.life = 36;
        p.size = 0;
        return p;
    }

    /**
     * Offsets are skewed: x ends up 29 px left to 69 px right of the host, and y 59 px above to 19
     * px below posY minus screenY; it then moves 1 px left and 10 px down per update.
     */
    public Particle createBurst() {
        Particle p = new Particle();
        p.x = host.posX + MainCanvas.random.nextInt() % 50 + 20;
        p.y = host.posY - host.screenY + MainCanvas.random.nextInt() % 40 - 20;
        p.vx = -1;
        p.vy = 10;
        p.gravity = 0;
        p.life = 20;
        p.size = 0;
        return p;
    }

    /**
     * i1 and i2 are in thousandths like the trig tables: with 866 and 500 the particle starts 25
     * and 15 px from the host (30 * 866 / 1000 = 25), but vx and vy truncate to 0, so only ±1000
     * gives a speed of 1.
     */
    public Particle createAt(int i1, int i2) {
        Particle p = new Particle();
        p.x = host.posX + 30 * i1 / 1000;
        p.y = host.posY + 30 * i2 / 1000;
        p.vx = i1 / 1000;
        p.vy = i2 / 1000;
        p.gravity = 1;
        p.life = 20;
        p.size = 0;
        return p;
    }

    /**
     * Motionless at the host with life 72, so under update it lasts 72 calls.
     */
    public Particle createStatic() {
        Particle p = new Particle();
        p.x = host.posX;
        p.y = host.posY;
        p.vx = 0;
        p.vy = 0;
        p.gravity = 0;
        p.life = 72;
        p.size = 0;
        return p;
    }

    // 方向编号 1..16 转换为每帧位移
    public Particle createDirected(int dir, int x, int y) {
        int dx = 0;
        int dy = 0;
        Particle p = new Particle();
        // speed is 4 on every path through the checks below, so a code 1 bullet moves 8 px per
        // update and covers 160 px over its 20-update life.
        int speed = 4;
        if (host.type == 1) {
            speed = 4;
        } else if (host.kind == 15 || host.kind == 4 || host.kind == 5) {
        }
        // Code 1 points down (+y), 2 left, 3 up and 4 right; 5..8 are diagonals and 9..16 lie
        // between an axis and a diagonal. Any other code leaves dx and dy at 0.
        switch (dir) {
            case 1:
                dx = 0;
                dy = speed * 2;
                break;
            case 2:
                dx = -speed * 2;
                dy = 0;
                break;
            case 3:
                dx = 0;
                dy = -speed * 2;
                break;
            case 4:
                dx = speed * 2;
                dy = 0;
                break;
            case 5:
                // Integer division truncates toward zero: 4 * 7 / 5 is 5 and -4 * 7 / 5 is -5,
                // close to the 8 px axis step divided by the square root of two.
                dx = -speed * 7 / 5;
                dy = -speed * 7 / 5;
                break;
            case 6:
                dx = speed * 7 / 5;
                dy = -speed * 7 / 5;
                break;
            case 7:
                dx = -speed * 7 / 5;
                dy = speed * 7 / 5;
                break;
            case 8:
                dx = speed * 7 / 5;
                dy = speed * 7 / 5;
                break;
            case 9:
                // 4 * 4 / 5 is 3 and 4 * 9 / 5 is 7, so codes 9..16 move 3 px on one axis and 7 px
                // on the other.
                dx = -speed * 4 / 5;
                dy = speed * 9 / 5;
                break;
            case 10:
                dx = -speed * 9 / 5;
                dy = -speed * 4 / 5;
                break;
            case 11:
                dx = speed * 4 / 5;
                dy = -speed * 9 / 5;
                break;
            case 12:
                dx = speed * 9 / 5;
                dy = speed * 4 / 5;
                break;
            case 13:
                dx = -speed * 9 / 5;
                dy = speed * 4 / 5;
                break;
            case 14:
                dx = -speed * 4 / 5;
                dy = -speed * 9 / 5;
                break;
            case 15:
                dx = speed * 9 / 5;
                dy = -speed * 4 / 5;
                break;
            case 16:
                dx = speed * 4 / 5;
                dy = speed * 9 / 5;
                break;
        }
        p.x = x;
        p.y = y;
        p.vx = dx;
        p.vy = dy;
        p.gravity = 0;
        p.life = 20;
        p.size = 0;
        return p;
    }

    public void update() {
        if (finished) {
            return;
        }
        tick++;
        int deadCount = 0;
        if (particles == null || particles.length <= 0) {
            return;
        }
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] == null) {
                continue;
            }
            // Each live bullet moves by vx and vy and loses one life per call; gravity is not
            // applied here.
            if (particles[i].life > 0) {
                particles[i].x += particles[i].vx;
                particles[i].y += particles[i].vy;
                particles[i].life--;
                // The sprite scan starts at index 1, so the entry at index 0 is never tested; the
                // test point is the particle shifted by -7 and -16.
                if (host.variant == 1) {
                    for (int k = 1; k < game.sprites.size(); k++) {
                        Unit target = (Unit) game.sprites.elementAt(k);
                        // A hit marks the target and sets hitDamage to 40, and the block below
                        // applies it in the same pass. A flag already set elsewhere is applied
                        // too, with its own hitDamage. The bullet is not consumed, so it can hit
                        // again on every frame it overlaps.
                        if (game.isOnScreen(target) && game.state == GameCanvas.STATE_PLAY && target.containsPoint(particles[i].x - 7, particles[i].y - 16)) {
                            target.wasHit = true;
                            target.hitDamage = 40;
                        }
                        if (target.wasHit) {
                            target.wasHit = false;
                            target.health -= target.hitDamage;
                            if (target.health <= 0) {
                                target.setState(Unit.STATE_DYING);
                            }
                        }
                    }
                    continue;
                }
                // Same sprite checks as the variant 1 branch, reached only when variant is not 1.
                if (host.type == 1) {
                    for (int k = 1; k < game.sprites.size(); k++) {
                        Unit target = (Unit) game.sprites.elementAt(k);
                        if (game.isOnScreen(target) && game.state == GameCanvas.STATE_PLAY && target.containsPoint(particles[i].x - 7, particles[i].y - 16)) {
                            target.wasHit = true;
                            target.hitDamage = 40;
                        }
                        if (target.wasHit) {
                            target.wasHit = false;
                            target.health -= target.hitDamage;
                            if (target.health <= 0) {
                                target.setState(Unit.STATE_DYING);
                            }
                        }
                    }
                    continue;
                }
                // The beam is one particle, so only particles[0] is tested, at three points 14 px
                // apart across its path: a horizontal row for modes 1 and 3, a vertical column for
                // 2 and 4. For any other mode the arrays stay zero and all three points are (0,
                // 0). The break limits the player to one 10-point hit, which also ends the beam.
                if (host.kind == 15) {
                    int[] beamX = new int[3];
                    int[] beamY = new int[3];
                    switch (mode) {
                        case 1:
                        case 3:
                            beamX[0] = particles[0].x - 14;
                            beamY[0] = particles[0].y;
                            beamX[1] = particles[0].x;
                            beamY[1] = particles[0].y;
                            beamX[2] = particles[0].x + 14;
                            beamY[2] = particles[0].y;
                            break;
                        case 2:
                        case 4:
                            beamX[0] = particles[0].x;
                            beamY[0] = particles[0].y - 14;
                            beamX[1] = particles[0].x;
                            beamY[1] = particles[0].y;
                            beamX[2] = particles[0].x;
                            beamY[2] = particles[0].y + 14;
                            break;
                    }
                    for (int k = 0; k < 3; k++) {
                        if (game.player.containsPoint(beamX[k], beamY[k])) {
                            game.player.health -= 10;
                            particles[0].life = 0;
                            break;
                        }
                    }
                    continue;
                }
                if (host.kind == 4) {
                    if (game.player.containsPoint(particles[i].x, particles[i].y)) {
                        // For example, speedStep 120 gives 5 + 120 / 50 = 7 damage. Zeroing life
                        // ends this bullet after one hit.
                        game.player.health -= 5 + game.player.speedStep / 50;
                        particles[i].life = 0;
                    }
                } else if (host.kind == 5) {
                    if (game.player.containsPoint(particles[i].x, particles[i].y)) {
                        game.player.health -= 5 + game.player.speedStep / 50;
                        particles[i].life = 0;
                    }
                }
            } else {
                // Null slots are skipped before this count, so finished is set only when every
                // slot holds a particle whose life is at or below zero.
                deadCount++;
            }
        }
        if (deadCount >= particles.length) {
            finished = true;
        }
    }

    public void moveAll() {
        for (int i = 0; i < particles.length; i++) {
            // There is no null check, so every slot must hold a Particle. A slot found inactive is
            // only respawned on this call and starts moving on the next.
            if (!particles[i].active) {
                // Respawn on the top edge with x in 0..screenWidth-1, dot size 1..5, moving 3..5
                // px left and 5..10 px down per call.
                particles[i].x = Math.abs(MainCanvas.random.nextInt() % MainCanvas.screenWidth);
                particles[i].y = 0;
                particles[i].diameter = Math.abs(MainCanvas.random.nextInt() % 5) + 1;
                particles[i].vx = -(Math.abs(MainCanvas.random.nextInt() % 3) + 3);
                particles[i].vy = Math.abs(MainCanvas.random.nextInt() % 6) + 5;
                particles[i].active = true;
                continue;
            }
            particles[i].x += particles[i].vx;
            // A particle leaving the left side wraps to the right edge and keeps its y.
            if (particles[i].x < 0) {
                particles[i].x = MainCanvas.screenWidth;
            }
            particles[i].y += particles[i].vy;
            particles[i].life--;
            // Falling below screenHeight or running out of life hides the particle, and it is
            // respawned on the next call.
            if ( (particles[i].y > MainCanvas.screenHeight) || (particles[i].life <= 0)) {
                particles[i].active = false;
                particles[i].life = 20 - Math.abs(MainCanvas.random.nextInt() % 10);
            }
        }
    }

    public void paintWeather(Graphics graphics, int layer) {
        // One frame index, 0 or 1, is chosen per call and shared by every particle, so all the
        // rain flickers together.
        int frame = Math.abs(MainCanvas.random.nextInt() % 2);
        for (int i = 0; i < particles.length; i++) {
            // Layer 1 draws white dots of each particle's diameter and layer 2 draws rain images;
            // any other layer draws nothing.
            if (layer == 1) {
                graphics.setColor(0xffffff);
                graphics.fillArc(particles[i].x, particles[i].y, particles[i].diameter, particles[i].diameter, 0, 360);
            }
            if (layer != 2) {
                continue;
            }
            GameCanvas.drawIm(graphics, GameCanvas.rainFrames[frame], particles[i].x, particles[i].y, 0);
            // moveAll resets life as soon as it reaches 0, so life 1 marks the final frame before
            // the particle is hidden, and that frame gets the hit image too. Anchor 16 | 4 is
            // Graphics.TOP | Graphics.LEFT.
            if (particles[i].life < 2) {
                graphics.drawImage(GameCanvas.hitImage, particles[i].x, particles[i].y, 16 | 4);
            }
        }
    }

    /**
     * Draws one image per live particle at its own coordinates, anchored top-left, and unlike
     * paint adds no offset.
     */
    public void drawImages(Graphics gfx, Image img) {
        if (particles == null) {
            return;
        }
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] != null && particles[i].life > 0) {
                gfx.drawImage(img, particles[i].x, particles[i].y, 16 | 4);
            }
        }
    }

    public void advance() {
        if (particles == null || particles.length <= 0) {
            return;
        }
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] != null && particles[i].life > 0) {
                // vx is stored scaled by 200 and vy by 100. For the type -1 spray, vx
                // ranges over -1799..1801, giving -8..9 px per call, and vy gives -17..18.
                particles[i].x += particles[i].vx / 200;
                particles[i].y += particles[i].vy / 100;
                // The remainder can come out as 0, and integer division by 0 throws
                // ArithmeticException, so 0 is replaced with 1 before gravity is divided by it.
                // With gravity 100 and divisor 5, vy grows by 20 per call, which adds 1 px
                // to the per-call vertical step after the /100 below.
                int divisor = 5 * (Math.abs(MainCanvas.random.nextInt() % 20) + 1) % 20;
                if (divisor == 0) {
                    divisor = 1;
                }
                // (1..20) * 5 % 20 cycles through 5, 10, 15, 0, so after the zero swap the divisor
                // is 1, 5, 10 or 15, and gravity 100 adds 100, 20, 10 or 6 to vy.
                particles[i].vy += particles[i].gravity / divisor;
                // For the type -1 spray, size is 1 or 2, so size / 100 is 0 and life stays
                // at 10. Such a particle ends only by leaving the bounds checked below.
                particles[i].life -= particles[i].size / 100;
                // Touching either edge, including exactly 0, ends the particle.
                if (particles[i].x <= 0 || particles[i].x >= MainCanvas.screenWidth) {
                    particles[i].life = 0;
                }
                if (particles[i].y <= 0 || particles[i].y >= MainCanvas.screenHeight) {
                    particles[i].life = 0;
                }
            }
        }
    }

    public void paint(Graphics g, int x, int y) {
        if (particles == null || finished) {
            return;
        }
        // An exception while drawing is printed and swallowed, so it ends the remaining draws of
        // this call without reaching the caller.
        try {
            for (int i = 0; i < particles.length; i++) {
                if (particles[i] == null || particles[i].life <= 0) {
                    continue;
                }
                // Only type -1 particles are drawn here; other bullet kinds produce no drawing in
                // this method.
                if (type == -1) {
                    g.setColor(0xff0000);
                    // The type -1 spray is drawn as red squares of size px, shifted by x and y.
                    g.fillRect(particles[i].x + x, particles[i].y + y, particles[i].size, particles[i].size);
                } else if (host.type == 1 || host.kind == 15 || host.kind == 4 || host.kind == 5) {
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
