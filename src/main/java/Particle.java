/**
 * One particle of a Barrage (a bullet, spray dot, snowflake or raindrop); each field starts at 0
 * or false until assigned.
 */
public class Particle
{
	public   int vx;
	public   int y;
	public   int vy;
	public   int diameter;
	public   int x;
	public   int life;
	public   boolean active;
	public   int gravity;
	public   int size;
}
