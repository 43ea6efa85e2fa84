/*
 * Moves and draws a small group of Particle objects owned by one Sprite, with a GameCanvas stage
 * supplying images, the sprite list, the player and the screen state. Each constructor fills
 * particles in its own way: a plain count for falling weather driven by resetParticles and
 * drawParticles, a single particle heading along the owner's facing, or a burst that
 * setupParticles chooses from the owner's variant, mode and type. A step method such as update,
 * updateCollide or updateMotion is called each frame to move live particles, spend their life and
 * apply hits, and a matching draw method renders them. Once all particles are spent, finished is
 * set, and update, updateCollide and drawHitEffects then return at once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ParticleEffect {

	public static final byte KIND_NONE = 0, KIND_ONE = 1;
	/** コントローラ */
	GameCanvas stage;
	/** スプライト */
	Sprite owner;
	/**
	 * Stored by the five-argument constructor that takes a kind.
	 */
	byte kind;
	/** カウンタ */
	int tick, frame;
	/** パーティクル */
	Particle particles[];
	Image images[];
	/** 方向配列 */
	byte indexTable[] = new byte[]{
		1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
		13, 14, 15, 16
	};
	/** 余弦表 */
	int cosTable[] = new int[]{
		1000, 966, 866, 707, 500, 256,
		0, -256, -500, -707, -866, -966,
		-1000, -966, -866, -707, -500, -256,
		0, 256, 500, 707, 866, 966
	};
	/** 正弦表 */
	int sinTable[] = new int[]{
		0, 256, 500, 707, 866, 966,
		1000, 966, 866, 707, 500, 256,
		0, -256, -500, -707, -866, -966,
		-1000, -966, -866, -707, -500, -256
	};
	/** 方向 */
	byte facing;
	/**
	 * Copied from the owner when the burst is built; -1 selects the red debris particles in
	 * setupParticles and drawHitEffects.
	 */
	int variant;
	public static int totalTicks;
	/**
	 * Set when every particle is spent or when a hit in update ends the effect.
	 */
	boolean finished;
	/** 拡散配列 */
	static int[] spreadA = new int[]{15, 18, 20, 21, 26, 30};
	static int[] spreadB = new int[]{15, 18, 35, 22, 26, 30};

	/** 生成 */
	public ParticleEffect(int numParticles) {
		// nextInt() % 10 lies between -9 and 9, so each life is between 11 and 20.
		particles = new Particle[numParticles];
		for (int i = 0; i < numParticles; i++) {
			particles[i] = new Particle();
			particles[i].life = 20 - Math.abs(MainCanvas.random.nextInt() % 10);
		}
	}

	/** 生成 */
	public ParticleEffect(Sprite owner, GameCanvas parent, int x, int y, int unused) {
		// The last argument is not read; init builds one particle moving along the owner's facing.
		this.owner = owner;
		stage = parent;
		finished = false;
		frame = 0;
		init(x, y);
	}

	/**
	 * Facings 1 to 4 map to 180, 90, 0 and 270 degrees, and any other facing draws at 0. Two- or
	 * three-frame arrow sets cycle on tick, while a four-frame set uses this.frame, which climbs
	 * from 0 to 3 and then stays at 3.
	 */
	public void drawIndicator(Graphics g, int dx, int dy, int frame) {
		int degree = 0;
		switch (facing) {
			case 1:
				degree = 180;
				break;
			case 2:
				degree = 90;
				break;
			case 3:
				degree = 0;
				break;
			case 4:
				degree = 270;
				break;
		}
		if (stage.arrowImages == null) {
			stage.drawRotated(g, stage.flagImage, particles[0].x + dx, particles[0].y + dy, degree);
		} else {
			if (stage.arrowImages.length == 2) {
				stage.drawRotated(g, stage.arrowImages[tick % 2], particles[0].x - 2 + dx, particles[0].y + dy, degree);
			} else if (stage.arrowImages.length == 3) {
				stage.drawRotated(g, stage.arrowImages[tick % 3], particles[0].x - 15 + dx, particles[0].y + dy - 10, degree);
			} else if (stage.arrowImages.length == 4) {
				stage.drawRotated(g, stage.arrowImages[this.frame], particles[0].x - 10 + dx, particles[0].y + dy - 10, degree);
			}
		}
		if (this.frame < 3) {
			this.frame++;
		} else {
			this.frame = 3;
		}
	}

	/** 更新 */
	public void update() {
		// Sprites are scanned from index 1, so element 0 of stage.sprites is never tested. A hit
		// needs screen state 11 and an on-screen sprite, deals 20 damage and ends the whole
		// effect, not just the particle. Pending hit flags are applied to every scanned sprite, on
		// screen or not.
		if (finished) {
			return;
		}
		tick++;
		int finishedCount = 0;
		if (particles != null && particles.length > 0) {
			for (int i = 0; i < particles.length; i++) {
				if (particles[i] == null) {
					continue;
				}
				if (particles[i].life > 0) {
					particles[i].x += particles[i].vx;
					particles[i].y += particles[i].vy;
					particles[i].life--;
					if (owner.mode == 1) {
						for (int command = 1; command < stage.sprites.size(); command++) {
							Sprite temp = (Sprite) stage.sprites.elementAt(command);
							if (stage.isOnScreen(temp)) {
								if (stage.screenState == 11) {
									if (temp.hitTest(particles[i].x, particles[i].y)) {
										temp.hit = true;
										temp.damage = 20;
										// 終了
										particles[i].life = 0;
										finished = true;
									}
								}
								// 当たり
							}
							if (temp.hit) {
								temp.hit = false;
								temp.hp -= temp.damage;
								if (temp.hp <= 0) {
									temp.kill((byte) 7);
								}
							}
						}
					}
				} else {
					finishedCount++;
				}
			}
			// Null slots are never counted, so an array that holds nulls cannot finish through
			// this check.
			if (finishedCount >= particles.length) {
				finished = true;
			}
		}
	}

	/** パーティクル配列を新規化 */
	private void init(int x, int y) {
		// Reads the owner's facing before building the single particle, because createDirected
		// uses it to choose a velocity.
		facing = owner.facing;
		particles = new Particle[1];
		particles[0] = createDirected(facing, x, y);
	}

	/** 生成 */
	public ParticleEffect(byte kind, Sprite owner, GameCanvas parent, int cornerX, int cornerY) {
		// variant must be copied before setupParticles, which branches on it first.
		this.kind = kind;
		this.owner = owner;
		stage = parent;
		finished = false;
		variant = this.owner.variant;
		setupParticles(cornerX, cornerY);
	}

	/**
	 * vx lies between -2 and 2 and vy between 0 and 5, starting at the owner's position.
	 */
	public Particle createSpark() {
		Particle particle = new Particle();
		particle.x = owner.x;
		particle.y = owner.y;
		particle.vx = MainCanvas.random.nextInt() % 3;
		particle.vy = Math.abs(MainCanvas.random.nextInt()) % 6;
		particle.kind = 1;
		particle.life = 20;
		particle.size = 0;
		return particle;
	}

	/**
	 * Starts within 39 pixels of the owner on each axis, raised by the owner's yOffset, then falls
	 * 6 pixels per step for 36 steps.
	 */
	public Particle createScatter() {
		Particle particle = new Particle();
		particle.x = owner.x + MainCanvas.random.nextInt() % 40;
		particle.y = owner.y - owner.yOffset + MainCanvas.random.nextInt() % 40;
		particle.vx = MainCanvas.random.nextInt() % 2;
		particle.vy = 6;
		particle.kind = 0;
		particle.life = 36;
		particle.size = 0;
		return particle;
	}

	/**
	 * The x spread is 20 plus or minus 49, so -29 to 69 from the owner; the particle drifts 1 left
	 * and 10 down per step.
	 */
	public Particle createTrail() {
		Particle particle = new Particle();
		particle.x = owner.x + MainCanvas.random.nextInt() % 50 + 20;
		particle.y = owner.y - owner.yOffset + MainCanvas.random.nextInt() % 40 - 20;
		particle.vx = -1;
		particle.vy = 10;
		particle.kind = 0;
		particle.life = 20;
		particle.size = 0;
		return particle;
	}

	/**
	 * Arguments are per-mille values like those in the 1000-scaled cos and sin tables. The start
	 * point is 30 pixels out, but the velocity uses integer division, so 707 gives an x offset of
	 * 21 and a vx of 0; only ±1000 yields a speed of ±1.
	 */
	public Particle createAt(int sinus, int cosinus) {
		Particle particle = new Particle();
		particle.x = owner.x + 30 * sinus / 1000;
		particle.y = owner.y + 30 * cosinus / 1000;
		particle.vx = sinus / 1000;
		particle.vy = cosinus / 1000;
		particle.kind = 1;
		particle.life = 20;
		particle.size = 0;
		return particle;
	}

	/**
	 * Stays on the owner for 72 steps.
	 */
	public Particle createStill() {
		Particle particle = new Particle();
		particle.x = owner.x;
		particle.y = owner.y;
		particle.vx = 0;
		particle.vy = 0;
		particle.kind = 0;
		particle.life = 4 * 18;
		particle.size = 0;
		return particle;
	}

	/**
	 * speed stays 4 on every branch. Facings 1 to 4 move 8 pixels down, left, up or right. Facings
	 * 5 to 8 move diagonally by 4*7/5 = 5 on each axis. Facings 9 to 16 pair 4*4/5 = 3 with 4*9/5
	 * = 7. Any other facing leaves the particle still.
	 */
	public Particle createDirected(int facing, int x, int y) {
		Particle particle = new Particle();
		int speed = 4;
		if (owner.special == 1) {
			speed = 4;
		} else {
			if (owner.type == 15
				|| owner.type == 4
				|| owner.type == 5) {
			}
		}
		int vx = 0, vy = 0;
		switch (facing) {
			case 1:
				vx = 0;
				vy = speed * 2;
				break;
			case 2:
				vx = -speed * 2;
				vy = 0;
				break;
			case 3:
				vx = 0;
				vy = -(speed * 2);
				break;
			case 4:
				vx = speed * 2;
				vy = 0;
				break;
			case 5:
				vx = -(speed * 7 / 5);
				vy = -(speed * 7 / 5);
				break;
			case 6:
				vx = speed * 7 / 5;
				vy = -(speed * 7 / 5);
				break;
			case 7:
				vx = -(speed * 7 / 5);
				vy = speed * 7 / 5;
				break;
			case 8:
				vx = speed * 7 / 5;
				vy = speed * 7 / 5;
				break;
			case 9:
				vx = -(speed * 4 / 5);
				vy = speed * 9 / 5;
				break;
			case 10:
				vx = -(speed * 9 / 5);
				vy = -(speed * 4 / 5);
				break;
			case 11:
				vx = speed * 4 / 5;
				vy = -(speed * 9 / 5);
				break;
			case 12:
				vx = speed * 9 / 5;
				vy = speed * 4 / 5;
				break;
			case 13:
				vx = -(speed * 9 / 5);
				vy = speed * 4 / 5;
				break;
			case 14:
				vx = -(speed * 4 / 5);
				vy = -(speed * 9 / 5);
				break;
			case 15:
				vx = speed * 9 / 5;
				vy = -(speed * 4 / 5);
				break;
			case 16:
				vx = speed * 4 / 5;
				vy = speed * 9 / 5;
				break;
		}
		particle.x = x;
		particle.y = y;
		particle.vx = vx;
		particle.vy = vy;
		particle.kind = 0;
		particle.life = 20;
		particle.size = 0;
		return particle;
	}

	/**
	 * Variant -1 scatters 8 debris particles within 4 pixels of the corner, with velocities from
	 * -1799 to 1801 that updateMotion divides down, kind 100 acting as gravity, and size 1 or 2.
	 * Mode 1 fires all 16 directions, type 15 fires one shot, and type 5 fires facings 1 to 8. If
	 * nothing matches, the 8 slots stay null.
	 */
	private void setupParticles(int cornerX, int cornerY) {
		facing = owner.facing;
		particles = new Particle[8];
		if (variant == -1) {
			for (int i = 0; i < particles.length; i++) {
				particles[i] = new Particle();
				particles[i].x = MainCanvas.random.nextInt() % 5 + cornerX;
				particles[i].y = MainCanvas.random.nextInt() % 5 + cornerY;
				particles[i].vx = MainCanvas.random.nextInt() % 10 * 200 + 1;
				particles[i].vy = MainCanvas.random.nextInt() % 10 * 200 + 1;
				particles[i].kind = 100;
				particles[i].life = 10;
				particles[i].size = Math.abs(MainCanvas.random.nextInt()) % 2 + 1;
			}
		} else if (owner.mode == 1) {
			particles = new Particle[16];
			for (int i = 0; i < 16; i++) {
				// 初期化
				particles[i] = createDirected(indexTable[i], cornerX, cornerY);
			}
		} else if (owner.type == 15) {
			particles = new Particle[1];
			particles[0] = createDirected(facing, cornerX, cornerY);
		} else if (owner.type == 4) {
			particles = new Particle[3];
			int[] bossSpreadTable = new int[3];
			// Each triple is a shallow angle, the straight facing and the opposite shallow angle.
			// A facing outside 1 to 4 keeps the zero-filled table, so all three particles stand
			// still.
			switch (facing) {
				case 1:
					bossSpreadTable = new int[]{9, 1, 16};
					break;
				case 2:
					bossSpreadTable = new int[]{10, 2, 13};
					break;
				case 3:
					bossSpreadTable = new int[]{14, 3, 11};
					break;
				case 4:
					bossSpreadTable = new int[]{15, 4, 12};
					break;
			}
			for (int i = 0; i < particles.length; i++) {
				particles[i] = createDirected(bossSpreadTable[i], cornerX, cornerY);
			}
		} else if (owner.type == 5) {
			particles = new Particle[8];
			for (int i = 0; i < particles.length; i++) {
				particles[i] = createDirected(indexTable[i], cornerX, cornerY);
			}
		}
	}

	/**
	 * For mode 1 or special 1 owners, enemies are tested at an offset of (-7, -16) for 40 damage
	 * without ending the particle, and continue skips the player checks. Type 15, 4 and 5 shots
	 * instead damage stage.player.
	 */
	public void updateCollide() {
		if (finished) {
			return;
		}
		tick++;
		int finishedCount = 0;
		if (particles != null && particles.length > 0) {
			for (int i = 0; i < particles.length; i++) {
				if (particles[i] == null) {
					continue;
				}
				if (particles[i].life > 0) {
					particles[i].x += particles[i].vx;
					particles[i].y += particles[i].vy;
					particles[i].life--;
					if (owner.mode == 1) {
						for (int command = 1; command < stage.sprites.size(); command++) {
							Sprite temp = (Sprite) stage.sprites.elementAt(command);
							if (stage.isOnScreen(temp)) {
								if (stage.screenState == 11) {
									if (temp.hitTest(particles[i].x - 7, particles[i].y - 16)) {
										temp.hit = true;
										temp.damage = 40;
									}
								}
								// 当たり
							}
							if (temp.hit) {
								temp.hit = false;
								temp.hp -= temp.damage;
								if (temp.hp <= 0) {
									temp.kill((byte) 7);
								}
							}
						}
						continue;
					}
					if (owner.special == 1) {
						for (int command = 1; command < stage.sprites.size(); command++) {
							Sprite temp = (Sprite) stage.sprites.elementAt(command);
							if (stage.isOnScreen(temp)) {
								if (stage.screenState == 11) {
									if (temp.hitTest(particles[i].x - 7, particles[i].y - 16)) {
										temp.hit = true;
										temp.damage = 40;
									}
								}
								// 当たり
							}
							if (temp.hit) {
								temp.hit = false;
								temp.hp -= temp.damage;
								if (temp.hp <= 0) {
									temp.kill((byte) 7);
								}
							}
						}
						continue;
					}
					if (owner.type == 15) {
						int[] checkX, checkY;
						checkX = new int[3];
						checkY = new int[3];
						// The three check points lie 14 pixels apart across the direction of
						// travel, so a vertical shot sweeps horizontally; particle 0 is used
						// because type 15 has only one particle.
						switch (facing) {
							case 1:
							case 3:
								checkX[0] = particles[0].x - 14;
								checkY[0] = particles[0].y;
								checkX[1] = particles[0].x;
								checkY[1] = particles[0].y;
								checkX[2] = particles[0].x + 14;
								checkY[2] = particles[0].y;
								break;
							case 2:
							case 4:
								checkX[0] = particles[0].x;
								checkY[0] = particles[0].y - 14;
								checkX[1] = particles[0].x;
								checkY[1] = particles[0].y;
								checkX[2] = particles[0].x;
								checkY[2] = particles[0].y + 14;
								break;
						}
						for (int k = 0; k < 3; k++) {
							if (stage.player.hitTest(checkX[k], checkY[k])) {
								stage.player.hp -= 10;
								// 終了
								particles[0].life = 0;
								break;
							}
						}
					}
					if (owner.type == 4) {
						if (stage.player.hitTest(particles[i].x, particles[i].y)) {
							// Damage scales with maximum health: with maxHp 500, the player loses
							// 5 + 10 = 15.
							stage.player.hp -=
								5 + stage.player.maxHp / 50;
							// 終了
							particles[i].life = 0;
						}
					} else if (owner.type == 5) {
						if (stage.player.hitTest(particles[i].x, particles[i].y)) {
							stage.player.hp -=
								5 + stage.player.maxHp / 50;
							// 終了
							particles[i].life = 0;
						}
					}
				} else {
					// 終了
					finishedCount++;
				}
			}
			if (finishedCount >= particles.length) {
				finished = true;
			}
		}
	}

	/**
	 * An inactive particle respawns at the top edge at a random x, with radius 1 to 5, vx -3 to -5
	 * and vy 5 to 10. Active particles wrap from the left edge to the right, and are retired past
	 * the bottom or when life runs out, getting a new life of 11 to 20.
	 */
	public void resetParticles() {
		for (int i = 0; i < particles.length; i++) {
			if (!particles[i].active) {
				particles[i].x =
					Math.abs(MainCanvas.random.nextInt() % MainCanvas.screenWidth);
				particles[i].y = 0;
				particles[i].radius = Math.abs(MainCanvas.random.nextInt() % 5) + 1;
				particles[i].vx = -(Math.abs(MainCanvas.random.nextInt() % 3) + 3);
				particles[i].vy = Math.abs(MainCanvas.random.nextInt() % 6) + 5;
				particles[i].active = true;
			} else {
				particles[i].x += particles[i].vx;
				if (particles[i].x < 0) {
					particles[i].x = MainCanvas.screenWidth;
				}
				particles[i].y += particles[i].vy;
				particles[i].life--;
				if (particles[i].y > MainCanvas.screenHeight ||
					particles[i].life <= 0) {
					particles[i].active = false;
					particles[i].life =
						20 - Math.abs(MainCanvas.random.nextInt() % 10);
				}
			}
		}
	}

	/** パーティクル描画 */
	public void drawParticles(Graphics g, int index) {
		// One random choice of 0 or 1 selects the rain frame for the whole pass. Index 1 draws
		// white circles sized by radius; index 2 draws rain images plus hitImage during the last
		// life step.
		int world = Math.abs(MainCanvas.random.nextInt() % 2);
		for (int i = 0; i < particles.length; i++) {
			if (index == 1) {
				g.setColor(0xffffff);
				g.fillArc(
					particles[i].x, particles[i].y,
					particles[i].radius, particles[i].radius, 0, 360
				);
			}
			if (index == 2) {
				stage.drawRotated(
					g, stage.rainFrames[world],
					particles[i].x, particles[i].y, 0
				);
				if (particles[i].life < 2) {
					g.drawImage(
						stage.hitImage,
						particles[i].x, particles[i].y,
						Graphics.TOP | Graphics.LEFT
					);
				}
			}
		}
	}

	/**
	 * Only particles with life left are drawn, with their top-left corner at the particle
	 * position.
	 */
	public void drawSprites(Graphics g, Image image) {
		if (particles == null) {
			return;
		}
		for (int i = 0; i < particles.length; i++) {
			if (particles[i] == null) {
				continue;
			}
			if (particles[i].life > 0) {
				g.drawImage(
					image, particles[i].x, particles[i].y,
					Graphics.TOP | Graphics.LEFT
				);
			}
		}
	}

	/**
	 * Velocities are stored scaled up, so a vx of 1801 moves 9 pixels and a vy of 250 moves 2.
	 * continueNumber is 0, 5, 10 or 15 (0 becomes 1), so kind 100 adds 100, 20, 10 or 6 to vy.
	 * With a size of 1 or 2, size/100 subtracts 0, so these particles end when they reach a screen
	 * edge.
	 */
	public void updateMotion() {
		if (particles == null || particles.length <= 0) {
			return;
		}
		// ループ
		for (int i = 0; i < particles.length; i++) {
			if (particles[i] == null) {
				continue;
			}
			if (particles[i].life > 0) {
				particles[i].x += particles[i].vx / 200;
				particles[i].y += particles[i].vy / 100;
				int continueNumber = 5 * (Math.abs(MainCanvas.random.nextInt()) + 1) % 20;
				if (continueNumber == 0) {
					continueNumber = 1;
				}
				particles[i].vy += particles[i].kind / continueNumber;
				particles[i].life -= particles[i].size / 100;
				if (particles[i].x <= 0 ||
					particles[i].x >= MainCanvas.screenWidth) {
					particles[i].life = 0;
				}
				if (particles[i].y <= 0 ||
					particles[i].y >= MainCanvas.screenHeight) {
					particles[i].life = 0;
				}
			}
		}
	}

	/** 爆発描画 */
	public void drawHitEffects(Graphics g, int x, int y) {
		// Offsets x and y shift every particle. Bursts from special, type 15, 4 and 5 owners are
		// skipped here. An exception is printed and swallowed, ending this frame's drawing early.
		if (particles == null || finished) {
			return;
		}
		try {
			for (int i = 0; i < particles.length; i++) {
				if (particles[i] == null) {
					continue;
				}
				if (particles[i].life > 0) {
					if (variant == -1) {
						g.setColor(0xff0000);
						g.fillRect(
							particles[i].x + x, particles[i].y + y,
							particles[i].size, particles[i].size
						);
					} else {
						if (owner.special == 1
							|| owner.type == 15
							|| owner.type == 4
							|| owner.type == 5) {
							continue;
						}
						if (owner.mode == 1) {
							// 描画
							g.drawImage(
								stage.ballImage,
								particles[i].x + x,
								particles[i].y + y,
								Graphics.HCENTER | Graphics.VCENTER
							);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
