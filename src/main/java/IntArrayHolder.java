/**
 * 封装一个int[]容器.
 */
public class IntArrayHolder {

	/**
	 * Public mutable array reference; it stays null until something assigns it.
	 */
	public int[] data;

}
