/*
 * Callback pair DDHttpConnection reports each finished request through.
 */
package com.dratetec.rugbynations10;

public interface DDHttpResponse
{
	void didComplete(int classid,int id,byte data[],int datalen);
	void didError(int classid,int id);
}
