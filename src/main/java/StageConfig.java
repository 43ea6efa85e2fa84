/**
 * Plain value holder; each field starts at 0 or false until assigned.
 */
public class StageConfig
{
	public   int speed;
	public   int maxEnemies;
	public   int spawnRate;
	public   int health;
	public   int jumpHeight;
	public   int radius;
	public   boolean visible;
	public   int flying;
	public   int sprite;
}
