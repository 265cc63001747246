import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * 特效系统
 * 管理游戏中的所有粒子特效，包括尾迹、爆炸、光环等
 * 支持多种特效类型和动画
 */
public final class EffectSystem 
{
	// 特效容量
	private static final int MAX_EFFECTS = 64;
	
	// 特效类型，-1表示空闲
	public static byte[] effectType = new byte[MAX_EFFECTS];
	
	// 特效层级 (0的特效不受屏幕范围限制，也不会被回收)
	public static byte[] layer = new byte[MAX_EFFECTS];
	
	// 特效生命周期 (总帧数)
	public static short[] lifetime = new short[MAX_EFFECTS];
	
	// 特效当前帧
	public static short[] age = new short[MAX_EFFECTS];
	
	// 位置与速度 (使用8位定点精度)
	public static int[] posX = new int[MAX_EFFECTS];
	public static int[] posY = new int[MAX_EFFECTS];
	public static int[] velX = new int[MAX_EFFECTS];
	public static int[] velY = new int[MAX_EFFECTS];
	
	// 加速度
	public static int[] accelX = new int[MAX_EFFECTS];
	public static int[] accelY = new int[MAX_EFFECTS];
	
	// 动画参数 (颜色渐变等)
	public static int[] param1 = new int[MAX_EFFECTS];
	public static int[] param2 = new int[MAX_EFFECTS];
	
	// 动画计数器 (用于闪烁等效果)
	public static int frameCounter = 0;
	
	// 随机数生成器
	public static final Random random = new Random(System.currentTimeMillis());
	
	// 当前绘制的特效索引 (用于某些特殊效果)
	public static int currentSlot = 0;
	
	// ==================== 随机数工具方法 ====================
	
	/**
	 * 生成非负随机数
	 * @param max 上限
	 * @return 0 到 max-1 的随机数
	 */
	private static int randomInt(int max) 
	{
		// Shifting left then unsigned right clears the sign bit, so the result is 0..max-1. max
		// must be positive or the modulo throws.
		int unsignedShift = random.nextInt() << 1;
		return (unsignedShift >>> 1) % max;
	}
	
	/**
	 * 生成范围内随机数
	 * @param min 最小值
	 * @param max 最大值
	 * @return min 到 max-1 的随机数
	 */
	private static int randomRange(int min, int max) 
	{
		return randomInt(max - min) + min;
	}
	
	/**
	 * 生成对称随机数
	 * @param range 范围
	 * @return -range 到 range-1 的随机数
	 */
	private static int randomSigned(int range) 
	{
		// Example: randomSigned(5120) gives -5120..5119, which is ±20 pixels in 8-bit fixed point.
		return randomInt(range * 2) - range;
	}
	
	// ==================== 初始化方法 ====================
	
	/**
	 * 清空所有特效
	 * 释放所有活动的特效
	 */
	public static final void clear() 
	{
		for (int i = 0; i < MAX_EFFECTS; i++) 
		{
			release(i);
		}
	}
	
	/**
	 * 释放特效槽位
	 * @param index 特效索引
	 */
	private static void release(int index) 
	{
		effectType[index] = -1;
	}
	
	// ==================== 特效生成 ====================
	
	/**
	 * 分配特效槽位
	 * 优先使用空闲槽位，如果没有则回收最老的特效
	 * @return 分配的槽位索引
	 */
	private static int allocate() 
	{
		// An empty slot is used first. Otherwise the oldest effect with a non-zero layer is taken,
		// and on equal age the lowest index wins.
		int oldestIndex = -1;
		
		// 寻找空槽位或最老的特效
		for (int i = 0; i < MAX_EFFECTS; i++) 
		{
			// 找到空槽位，直接使用
			if (effectType[i] < 0) 
			{
				return i;
			}
			
			// 层级非0的特效，记录最老的
			if (layer[i] != 0) 
			{
				if (oldestIndex == -1) 
				{
					oldestIndex = i;
				} 
				else if (age[i] > age[oldestIndex]) 
				{
					oldestIndex = i;
				}
			}
		}
		
		// 如果没找到合适的，使用最后一个槽位
		if (oldestIndex == -1) 
		{
			// If every slot is busy and all are layer 0, slot 63 is overwritten.
			oldestIndex = MAX_EFFECTS - 1;
		}
		
		release(oldestIndex);
		return oldestIndex;
	}
	
	/**
	 * 生成基础特效
	 * @param type 特效类型
	 * @param layer 层级
	 * @param lifetime 生命周期
	 * @param x X坐标 (*256)
	 * @param y Y坐标 (*256)
	 * @param vx X速度 (*256)
	 * @param vy Y速度 (*256)
	 * @param ax X加速度 (*256)
	 * @param ay Y加速度 (*256)
	 * @return 特效索引
	 */
	private static int spawn(int type, int layer, int lifetime, int x, int y, 
			int vx, int vy, int ax, int ay) 
	{
		return spawnFull(type, layer, lifetime, x, y, vx, vy, ax, ay, 0, 0);
	}
	
	/**
	 * 生成完整参数特效
	 * @param type 特效类型
	 * @param layer 层级
	 * @param lifetime 生命周期
	 * @param x X坐标
	 * @param y Y坐标
	 * @param vx X速度
	 * @param vy Y速度
	 * @param ax X加速度
	 * @param ay Y加速度
	 * @param p1 参数1
	 * @param p2 参数2
	 * @return 特效索引
	 */
	private static int spawnFull(int type, int layer, int lifetime, int x, int y, 
			int vx, int vy, int ax, int ay, int p1, int p2) 
	{
		int index = allocate();
		
		effectType[index] = (byte) type;
		EffectSystem.layer[index] = (byte) layer;
		EffectSystem.lifetime[index] = (short) lifetime;
		age[index] = 0;
		posX[index] = x;
		posY[index] = y;
		velX[index] = vx;
		velY[index] = vy;
		accelX[index] = ax;
		accelY[index] = ay;
		param1[index] = p1;
		param2[index] = p2;
		
		return index;
	}
	
	/**
	 * 在指定位置生成简单特效
	 * @param type 特效类型
	 * @param layer 层级
	 * @param x X坐标
	 * @param y Y坐标
	 * @return 特效索引
	 */
	public final static int spawnAt(int type, int layer, int x, int y) 
	{
		return spawnByKind(type, layer, x, y, 0, 0, 0);
	}
	
	/**
	 * 在指定位置生成带参数的特效
	 * @param type 特效类型
	 * @param layer 层级
	 * @param x X坐标
	 * @param y Y坐标
	 * @param param 参数
	 * @return 特效索引
	 */
	public final static int spawnWithParam(int type, int layer, int x, int y, int param) 
	{
		return spawnByKind(type, layer, x, y, 0, 0, param);
	}
	
	/**
	 * 根据类型生成特定特效
	 * @param type 特效类型
	 * @param layer 层级
	 * @param x X坐标
	 * @param y Y坐标
	 * @param targetX 目标X偏移
	 * @param targetY 目标Y偏移
	 * @param param 参数
	 * @return 特效索引
	 */
	public static final int spawnByKind(int type, int layer, int x, int y, 
			int targetX, int targetY, int param) 
	{
		int index = 0;
		
		switch (type) 
		{
		// 按参数选色的十字闪光
		case 46:
			int color1 = colorFor(param, 1);
			index = spawnFull(21, layer, 4, x, y, 0, 0, 0, 0, color1, 16777215);
			break;
			
		case 47:
			break;
			
		// 沿目标向量排列的十字星
		case 48:
			// Converts the target vector length to pixels, giving one spark every 6 pixels. Under
			// 6 pixels no spark is made, so the division by sparkCount is never reached.
			int distance = GameUtils.approxDistance(targetX, targetY) >> 8;
			int sparkCount = distance / 6;
			for (int i = 0; i < sparkCount; i++) 
			{
				int dx = 2 * GameUtils.cosDegrees(50 * i);
				int dy = GameUtils.sinDegrees(50 * i) / 2;
				index = spawn(14, layer, 5, 
						x + i * targetX / sparkCount + dx, 
						y + i * targetY / sparkCount + dy, 
						dx / 2, dy / 2, 0, 0);
				// Starts each spark at age 2 of 5, so its radius shrinks 3, 2, 1.
				age[index] += 2;
			}
			break;
			
		// 文本特效 (同时只保留一个文本特效)
		case 49:
			// At most one text effect (types 38–41) exists at a time, and a new one replaces the
			// old.
			clearTextEffects();
			// 调整X坐标防止越界
			if (x - 7680 < 0) 
			{
				// 7680 is 30 pixels, which keeps the text centre 30 pixels in from each edge. The
				// text starts 9 pixels (2304) above y and rises one pixel (-256) per frame.
				x = 7680;
			}
			if (x + 7680 > MainCanvas.width8) 
			{
				x = MainCanvas.width8 - 7680;
			}
			index = spawnFull(38, layer, 10, x, y - 2304, 0, -256, 0, 0, param, 0);
			break;
			
		case 50:
			break;
			
		// 大爆炸
		case 51:
			for (int i = 0; i < 3; i++) 
			{
				// The debris offset (sx>>1) is within ±10 pixels. sx>>8 (-20..19) becomes the orb
				// highlight offset, divided by age+4 when drawn.
				int sx = randomSigned(5120);
				int sy = randomSigned(5120);
				spawnFull(24, layer, 4, 
						x + (sx >> 1), y + (sy >> 1), 
						0, -512, 0, 0, sx >> 8, sy >> 8);
				
				// 烟雾
				int fx = randomSigned(1280) / 2;
				int fy = randomSigned(1280) / 2;
				// Smoke lives 8..18 frames. In the small blast the range is 6..13.
				int fragmentLife = randomRange(4, 10) * 2;
				index = spawnFull(33, layer, fragmentLife, 
						x + (sx >> 1), y + (sy >> 1), 
						fx / 4, fy / 2, 0, -16, 
						8947848, 6710886);
				// Only the third pass (i = 2) gets a one-frame delay.
				age[index] -= i / 2;
			}
			
			// 向外扩散的火焰
			for (int i = 0; i < 6; i++) 
			{
				// Six flames 60° apart. Acceleration opposes velocity to slow them. Starting at
				// age 8 of 16 halves their visible life.
				int fx = 3 * GameUtils.cosDegrees(360 * i / 6);
				int fy = 3 * GameUtils.sinDegrees(360 * i / 6);
				index = spawnFull(33, layer, 16, 
						x + 2 * fx, y + 2 * fy, 
						fx, fy, -fx / 16, -fy / 16, 
						15574348, 3355443);
				age[index] += 8;
			}
			break;
			
		// 小爆炸
		case 52:
			for (int i = 0; i < 1; i++) 
			{
				int sx = randomSigned(2560);
				int sy = randomSigned(2560);
				spawnFull(24, layer, 4, 
						x + (sx >> 1), y + (sy >> 1), 
						0, -512, 0, 0, sx >> 8, sy >> 8);
				
				// 烟雾
				int fx = randomSigned(1280) / 2;
				int fy = randomSigned(1280) / 2;
				int fragmentLife = randomRange(4, 10) * 3 / 2;
				index = spawnFull(33, layer, fragmentLife, 
						x + (sx >> 1), y + (sy >> 1), 
						fx / 4, fy / 2, 0, -16, 
						8947848, 6710886);
				// With a single pass i is 0, so no delay is applied.
				age[index] -= i >> 1;
			}
			
			// 向外扩散的火焰
			for (int i = 0; i < 4; i++) 
			{
				int fx = 2 * GameUtils.cosDegrees(360 * i / 4);
				int fy = 2 * GameUtils.sinDegrees(360 * i / 4);
				index = spawnFull(33, layer, 12, 
						x + 2 * fx, y + 2 * fy, 
						fx, fy, -fx / 16, -fy / 16, 
						15574348, 3355443);
				age[index] += 6;
			}
			break;
			
		// 延迟的大爆炸 (参数为延迟帧数)
		case 53:
			index = spawn(53, layer, 10, x, y, 0, 0, 0, 0);
			// param is the delay in frames. With 0 the blast happens on the next update.
			age[index] -= param;
			break;
			
		// 延迟的小爆炸 (参数为延迟帧数)
		case 54:
			index = spawn(54, layer, 10, x, y, 0, 0, 0, 0);
			age[index] -= param;
			break;
			
		// 文本+数字
		case 57:
			clearTextEffects();
			if (x - 7680 < 0) 
			{
				x = 7680;
			}
			if (x + 7680 > MainCanvas.width8) 
			{
				x = MainCanvas.width8 - 7680;
			}
			index = spawnFull(40, layer, 10, x, y - 2304, 0, -256, 0, 0, 152, param);
			break;
			
		// 数字+文本
		case 58:
			clearTextEffects();
			if (x - 7680 < 0) 
			{
				x = 7680;
			}
			if (x + 7680 > MainCanvas.width8) 
			{
				x = MainCanvas.width8 - 7680;
			}
			index = spawnFull(41, layer, 10, x, y - 2304, 0, -256, 0, 0, param, 151);
			break;
			
		// 数字+文本 (文本随数量变化)
		case 59:
			clearTextEffects();
			if (x - 7680 < 0) 
			{
				x = 7680;
			}
			if (x + 7680 > MainCanvas.width8) 
			{
				x = MainCanvas.width8 - 7680;
			}
			index = spawnFull(41, layer, 10, x, y - 2304, 0, -256, 0, 0, 
					param, param > 1 ? 149 : 150);
			break;
			
		// 碎片尾迹
		case 60:
			// A count of zero or less spawns nothing.
			int fragmentCount = param;
			for (int i = 0; i < fragmentCount; i++) 
			{
				index = spawnFull(12, layer, 6, x, y, 
						randomSigned(512), randomSigned(512), 0, 128, 
						Bike.colors[0], Bike.colors[2]);
			}
			break;
			
		case 61:
			break;
			
		// 上升的白色烟雾 (隔帧生成)
		case 70:
			// Spawns only on even frames. The layer is always 1, whatever layer is passed in.
			if (frameCounter % 2 == 0) 
			{
				index = spawnFull(33, 1, randomRange(10, 16), x, y, 
						randomSigned(256) / 2, 0, 0, -64, 
						16777215, 12303291);
			}
			break;
			
		// 默认生成
		default:
			index = spawn(type, layer, 10, x, y, 0, 0, 0, 0);
			break;
		}
		
		// Cases that spawn nothing (47, 50, 61, and 70 on odd frames) return 0, which cannot be
		// told apart from a real slot 0.
		return index;
	}
	
	/**
	 * 更新所有特效
	 * 逻辑更新，范围检查
	 */
	public static final void update() 
	{
		for (int i = 0; i < MAX_EFFECTS; i++) 
		{
			// 跳过空闲槽位
			if (effectType[i] == -1) 
			{
				continue;
			}
			
			// 未开始的特效，等待
			if (age[i] < 0) 
			{
				// A negative age is a start delay. Delayed effects are neither moved, expired nor
				// drawn until age climbs back to 0.
				age[i]++;
				continue;
			}
			
			// 超过生命周期，释放
			if (age[i] >= lifetime[i]) 
			{
				// Expiry is checked after the delay wait, so a delay does not eat into the
				// lifetime.
				release(i);
				continue;
			}
			
			// 范围检查（只处理屏幕范围内的特效）
			int screenX = posX[i] >> 8;
			int screenY = posY[i] >> 8;
			boolean inRange = screenX >= -MainCanvas.halfWidth 
					&& screenX <= MainCanvas.width + MainCanvas.halfWidth 
					&& screenY >= -MainCanvas.halfHeight 
					&& screenY <= MainCanvas.height + MainCanvas.halfHeight;
			
			// 层级为0的特效不受范围限制
			if (!inRange && layer[i] != 0) 
			{
				release(i);
				continue;
			}
			
			// 延迟结束时转为对应的爆炸特效
			switch (effectType[i]) 
			{
			case 53: // 生成大爆炸
				// Reached on the first frame after the delay ends. Effects spawned here into
				// higher slots are also stepped in this same pass.
				if (age[i] == 0) 
				{
					spawnAt(51, layer[i], posX[i], posY[i]);
					release(i);
				}
				break;
				
			case 54: // 生成小爆炸
				if (age[i] == 0) 
				{
					spawnAt(52, layer[i], posX[i], posY[i]);
					release(i);
				}
				break;
			}
			
			// 更新位置和速度
			velX[i] += accelX[i];
			velY[i] += accelY[i];
			posX[i] += velX[i];
			posY[i] += velY[i];
			age[i]++;
		}
		
		// One tick per update. It drives the every-other-frame spawning of case 70 and the angle
		// jitter in drawRadial.
		frameCounter++;
	}
	
	/**
	 * 渲染指定层级的所有特效
	 * @param g 图形上下文
	 * @param targetLayer 目标层级
	 */
	public static final void render(Graphics g, int targetLayer) 
	{
		// currentSlot is set per effect before drawing, so drawCross, drawRadial, drawSparkle and
		// drawZigzag vary by slot.
		g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
		
		for (int i = 0; i < MAX_EFFECTS; i++) 
		{
			// 检查特效是否有效
			if (effectType[i] == -1 || layer[i] != targetLayer || age[i] < 0) 
			{
				continue;
			}
			
			// 获取渲染坐标
			int x = posX[i] >> 8;
			int y = posY[i] >> 8;
			int dx = velX[i] >> 8;
			int dy = velY[i] >> 8;
			
			// 设置当前槽位索引（某些特效需要）
			currentSlot = i;
			
			// 根据类型渲染
			switch (effectType[i]) 
			{
			case 12: // 尾迹
				int color = blendColor(param1[i], param2[i], age[i], lifetime[i]);
				drawTrail(g, x, y, dx, dy, age[i], color);
				break;
				
			// Radius rises to the middle of the lifetime and then falls. With lifetime 5, ages
			// 0..4 give 0, 1, 3, 2, 1.
			case 14: // 十字星
				int starRadius = age[i];
				if (age[i] >= lifetime[i] / 2) 
				{
					starRadius -= lifetime[i];
				}
				if (starRadius < 0) 
				{
					starRadius *= -1;
				}
				drawCross(g, x, y, starRadius, 16119184);
				break;
				
			case 18: // 放射线
				int explosionAngle = param2[i];
				int explosionWidth = lifetime[i] * 4;
				int explosionHeight = explosionWidth / 2;
				drawRadial(g, x, y, age[i], lifetime[i], explosionWidth, 
						explosionHeight, explosionAngle, param1[i]);
				break;
				
			case 21: // 闪光（缩小）
				// With lifetime 4 the size is 16, 12, 8, 4. The colours sit at 1/3 and 2/3 of the
				// blend.
				int flashSize = 4 * (lifetime[i] - age[i]);
				int flashHeight = flashSize / 2;
				drawTarget(g, x, y, flashSize, flashHeight, 
						blendColor(param1[i], param2[i], 1, 3), 
						blendColor(param1[i], param2[i], 2, 3));
				break;
				
			// Size with lifetime 4: 12, 10, 8, 6.
			case 24: // 火球（缩小）
				int orbSize = 2 * (lifetime[i] - age[i]) + 4;
				drawOrb(g, x, y, param1[i] / (age[i] + 4), 
						param2[i] / (age[i] + 4), orbSize, 
						14902322, 15574348, 16445379);
				break;
				
			case 27: // 闪烁线条（缩小）
				// The subtraction binds before >>, so this is (life left)/2 + 4. Being at least 4
				// keeps the modulo in drawSparkle from dividing by zero.
				int glowSize = (lifetime[i] - age[i] >> 1) + 4;
				drawSparkle(g, x, y, glowSize, param1[i], 16777215);
				break;
				
			case 33: // Z形图案
				int zigzagWidth = lifetime[i] / 2;
				int zigzagColor = blendColor(param1[i], param2[i], age[i], lifetime[i]);
				drawZigzag(g, x, y, age[i], lifetime[i], zigzagWidth, zigzagColor);
				break;
				
			case 34: // Z形图案（变化）
				int zigzagWidth2 = age[i] / 2;
				int zigzagColor2 = blendColor(param1[i], param2[i], age[i], lifetime[i]);
				drawZigzag(g, x, y, age[i], lifetime[i], zigzagWidth2, zigzagColor2);
				break;
				
			case 38: // 文本（提示）
				GameUtils.drawStringById(g, param1[i], x, y, 1);
				break;
				
			case 39: // 文本（数字）
				GameUtils.resetBuffer();
				GameUtils.appendInt(param1[i]);
				GameUtils.drawTextAt(g, x, y, 1);
				break;
				
			case 40: // 文本+数字
				GameUtils.resetBuffer();
				GameUtils.appendText(param1[i]);
				GameUtils.appendInt(param2[i]);
				GameUtils.drawTextAt(g, x, y, 1);
				break;
				
			case 41: // 数字+文本
				GameUtils.resetBuffer();
				GameUtils.appendInt(param1[i]);
				GameUtils.appendText(param2[i]);
				GameUtils.drawTextAt(g, x, y, 1);
				break;
			}
		}
	}
	
	// ==================== 绘图辅助方法 ====================
	
	/**
	 * 绘制尾迹线条，长度随年龄缩短
	 * @param g 图形上下文
	 * @param x X坐标
	 * @param y Y坐标
	 * @param dx X速度
	 * @param dy Y速度
	 * @param age 当前年龄
	 * @param color 颜色
	 */
	private static void drawTrail(Graphics g, int x, int y, int dx, int dy, int age, int color) 
	{
		g.setColor(color);
		// Length is velocity/(age+1), so the line shortens with age.
		g.drawLine(x, y, x - dx / (age + 1), y - dy / (age + 1));
	}
	
	/**
	 * 绘制十字星
	 * @param g 图形上下文
	 * @param x X坐标
	 * @param y Y坐标
	 * @param size 大小
	 * @param color 颜色
	 */
	private static void drawCross(Graphics g, int x, int y, int size, int color) 
	{
		g.setColor(color);
		
		// Even slots draw a plus. Odd slots draw an X, where size 1 becomes a 2×2 block and larger
		// sizes shrink by one.
		if (currentSlot % 2 == 0) 
		{
			// 正十字
			g.drawLine(x, y - size, x, y + size);
			g.drawLine(x - size, y, x + size, y);
		} 
		else 
		{
			// X形十字
			if (size == 1) 
			{
				g.fillRect(x, y, 2, 2);
			} 
			else 
			{
				if (size > 0) 
				{
					size--;
				}
				g.drawLine(x - size, y - size, x + size, y + size);
				g.drawLine(x - size, y + size, x + size, y - size);
			}
		}
	}
	
	/**
	 * 绘制放射状图案
	 * @param g 图形上下文
	 * @param centerX 中心X坐标
	 * @param centerY 中心Y坐标
	 * @param age 当前年龄
	 * @param lifetime 生命周期
	 * @param radiusX X轴半径
	 * @param radiusY Y轴半径
	 * @param baseAngle 基础角度
	 * @param color 颜色
	 */
	private static void drawRadial(Graphics g, int centerX, int centerY, 
			int age, int lifetime, int radiusX, int radiusY, int baseAngle, int color) 
	{
		g.setColor(color);
		
		// Eases out as r·(1-(1-t)²). With lifetime 10 and age 5 this is 75% of r. lifetime must be
		// non-zero.
		int currentRadiusX = radiusX * lifetime * lifetime - radiusX * (lifetime - age) * (lifetime - age);
		currentRadiusX /= lifetime * lifetime;
		
		int currentRadiusY = radiusY * lifetime * lifetime - radiusY * (lifetime - age) * (lifetime - age);
		currentRadiusY /= lifetime * lifetime;
		
		int startAngle = currentSlot * (centerX + centerY) % 360;
		// Evaluated as 36·(life left)/lifetime, so each ray's arc narrows to 0 at the end.
		int angleStep = 360 / 10 * (lifetime - age) / lifetime;
		
		int cosBase = GameUtils.cosDegrees(baseAngle);
		int sinBase = GameUtils.sinDegrees(baseAngle);
		
		for (int i = 0; i < 10; i++) 
		{
			int x1 = currentRadiusX * GameUtils.sinDegrees(startAngle - angleStep / 2);
			int y1 = currentRadiusY * GameUtils.cosDegrees(startAngle - angleStep / 2);
			int x2 = currentRadiusX * GameUtils.sinDegrees(startAngle + angleStep / 2);
			int y2 = currentRadiusY * GameUtils.cosDegrees(startAngle + angleStep / 2);
			
			// Each >>8 removes the scale of one trig factor: one from the radius product, one from
			// the rotation.
			g.drawLine(
					centerX + (x1 * cosBase - y1 * sinBase >> 8 >> 8), 
					centerY + (x1 * sinBase + y1 * cosBase >> 8 >> 8), 
					centerX + (x2 * cosBase - y2 * sinBase >> 8 >> 8), 
					centerY + (x2 * sinBase + y2 * cosBase >> 8 >> 8));
			
			startAngle += 72 + (currentSlot + startAngle + frameCounter) % 16;
		}
	}
	
	/**
	 * 绘制瞄准图案
	 * @param g 图形上下文
	 * @param x X坐标
	 * @param y Y坐标
	 * @param width 宽度
	 * @param height 高度
	 * @param outlineColor 轮廓颜色
	 * @param crossColor 十字颜色
	 */
	private static void drawTarget(Graphics g, int x, int y, int width, int height, 
			int outlineColor, int crossColor) 
	{
		// 绘制轮廓（如果足够大）
		if (width > 3) 
		{
			g.setColor(outlineColor);
			g.drawLine(x - 1, y - (width >> 1), x - 1, y + (width >> 1));
			g.drawLine(x + 1, y - (width >> 1), x + 1, y + (width >> 1));
			g.drawLine(x - (height >> 1), y - 1, x + (height >> 1), y - 1);
			g.drawLine(x - (height >> 1), y + 1, x + (height >> 1), y + 1);
		}
		
		// 绘制十字
		g.setColor(crossColor);
		g.drawLine(x, y - width, x, y + width);
		g.drawLine(x - height, y, x + height, y);
	}
	
	/**
	 * 绘制光球
	 * @param g 图形上下文
	 * @param x X坐标
	 * @param y Y坐标
	 * @param offsetX X偏移
	 * @param offsetY Y偏移
	 * @param radius 半径
	 * @param color1 颜色1
	 * @param color2 颜色2
	 * @param color3 颜色3
	 */
	private static void drawOrb(Graphics g, int x, int y, int offsetX, int offsetY, 
			int radius, int color1, int color2, int color3) 
	{
		// 外层
		g.setColor(color1);
		g.fillArc(x - radius, y - radius, radius * 2, radius * 2, 0, 360);
		
		// 中层
		radius -= radius / 8;
		x -= offsetX;
		y -= offsetY - 1;
		g.setColor(color2);
		g.fillArc(x - radius, y - radius, radius * 2, radius * 2, 0, 360);
		
		// 内层
		radius -= radius / 8;
		x -= offsetX;
		y -= offsetY - 1;
		g.setColor(color3);
		g.fillArc(x - radius, y - radius, radius * 2, radius * 2, 0, 360);
	}
	
	/**
	 * 绘制伪随机的闪烁线条
	 * @param g 图形上下文
	 * @param offsetX X坐标
	 * @param offsetY Y坐标
	 * @param intensity 大小
	 * @param color1 颜色1
	 * @param color2 颜色2 (偶尔使用)
	 */
	private static void drawSparkle(Graphics g, int offsetX, int offsetY, 
			int intensity, int color1, int color2) 
	{
		int variationX = offsetX * currentSlot % (intensity * 2) - intensity;
		int variationY = offsetY * currentSlot % (intensity * 2) - intensity;
		int startX = offsetX - (variationX >> 1);
		int startY = offsetY - (variationY >> 1);
		int lineCount = startX * startY * currentSlot % intensity + 1;
		int selectedColor = startX * startY * currentSlot % 5 == 0 ? color2 : color1;
		
		g.setColor(selectedColor);
		for (int i = 0; i < lineCount; i++) 
		{
			if (variationX % 2 == 0) 
			{
				g.drawLine(startX, startY + i, startX + variationX, startY + i + variationY);
			} 
			else 
			{
				g.drawLine(startX + i, startY, startX + i + variationX, startY + variationY);
			}
		}
	}
	
	/**
	 * 绘制Z形图案
	 * @param g 图形上下文
	 * @param x X坐标
	 * @param y Y坐标
	 * @param age 当前年龄
	 * @param lifetime 生命周期
	 * @param width 宽度
	 * @param color 颜色
	 */
	private static void drawZigzag(Graphics g, int x, int y, 
			int age, int lifetime, int width, int color) 
	{
		g.setColor(color);
		int baseOffset = 1;
		// Divides by lifetime. The loop body runs only when width is positive, so i*i/width is
		// safe.
		int amplitude = width * age / lifetime;
		int startY = y - width;
		
		for (int i = 0; i < width; i++) 
		{
			int yPos = i * i / width;
			int height = 2 * (width - yPos);
			int variationHeight = height * (lifetime - age) / lifetime;
			
			// 左侧Z形
			int xOffset = amplitude * GameUtils.sinDegrees(baseOffset * currentSlot + i * 20 + currentSlot * 30) >> 8;
			if (i % 3 == 1) 
			{
				xOffset /= 4;
			}
			g.drawLine(x - i, startY + yPos - xOffset, 
					x - i, startY + yPos - xOffset + variationHeight);
			
			// 右侧Z形
			xOffset = -amplitude * GameUtils.cosDegrees(xOffset * currentSlot + i * 30 + currentSlot * 20) >> 8;
			if (i % 3 == 2) 
			{
				xOffset /= 4;
			}
			g.drawLine(x + i, startY + yPos - xOffset, 
					x + i, startY + yPos - xOffset + variationHeight);
			
			baseOffset = xOffset;
		}
	}
	
	/**
	 * 根据类型获取颜色
	 * @param type 颜色类型
	 * @param variant 变体索引
	 * @return RGB颜色值
	 */
	private static int colorFor(int type, int variant) 
	{
		switch (type) 
		{
		case 0:
			return variant == 0 ? 15688994 : 16752640;
		case 1:
			return variant == 0 ? 13438472 : 16728617;
		case 2:
			return variant == 0 ? 486549 : 116450;
		case 3:
			return variant == 0 ? 9286401 : 13888512;
		case 4:
			return variant == 0 ? 15386732 : 16775350;
		case 5:
			return variant == 0 ? 11337959 : 14634969;
		default:
			return 16777215;
		}
	}
	
	/**
	 * 检查特效是否空闲
	 * @return true 表示当前没有激活的文本特效
	 */
	public static final boolean noTextEffects() 
	{
		for (int i = 0; i < MAX_EFFECTS; i++) 
		{
			// Types 38–41 are the text effects that clearTextEffects also removes.
			if (effectType[i] == 38 || effectType[i] == 39 || 
					effectType[i] == 40 || effectType[i] == 41) 
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 清除所有文本特效
	 */
	private static void clearTextEffects() 
	{
		for (int i = 0; i < MAX_EFFECTS; i++) 
		{
			if (effectType[i] == 38 || effectType[i] == 39 || 
					effectType[i] == 40 || effectType[i] == 41) 
			{
				release(i);
			}
		}
	}
	
	/**
	 * 混合两个颜色
	 * @param color1 颜色1
	 * @param color2 颜色2
	 * @param current 当前值
	 * @param max 最大值
	 * @return 混合后的颜色
	 */
	private static int blendColor(int color1, int color2, int current, int max) 
	{
		// Equal colours or max ≤ 1 return color1 unchanged, which also keeps lerpColor from
		// dividing by zero.
		if (color1 == color2 || max <= 1) 
		{
			return color1;
		}
		
		// 分解颜色
		int r1 = color1 >> 16 & 255;
		int g1 = color1 >> 8 & 255;
		int b1 = color1 >> 0 & 255;
		int r2 = color2 >> 16 & 255;
		int g2 = color2 >> 8 & 255;
		int b2 = color2 >> 0 & 255;
		
		return lerpColor(r1, g1, b1, r2, g2, b2, current, max);
	}
	
	/**
	 * 线性插值颜色
	 * @param r1 红色1
	 * @param g1 绿色1
	 * @param b1 蓝色1
	 * @param r2 红色2
	 * @param g2 绿色2
	 * @param b2 蓝色2
	 * @param current 当前值
	 * @param max 最大值
	 * @return 插值后的颜色
	 */
	private static int lerpColor(int r1, int g1, int b1, int r2, int g2, int b2, 
			int current, int max) 
	{
		// The step is divided before it is multiplied. Red 255→0 over max 10 steps -25 per unit
		// and reaches 5, not 0, at current 10.
		int r = r1 + (r2 - r1) / max * current << 16;
		int g = g1 + (g2 - g1) / max * current << 8;
		int b = b1 + (b2 - b1) / max * current << 0;
		
		return r + g + b;
	}
}
