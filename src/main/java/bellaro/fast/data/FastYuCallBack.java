/*
 * Single-method callback through which FastYuAction operations return a type code, a result code
 * and a payload.
 */
package bellaro.fast.data;

public interface FastYuCallBack {
	
	public void callBack(int typeCode, String rtCode, Object obj);
}
