/*
 * Carries one mouse event: action and code bytes plus x and y shorts, which the two-argument
 * constructor leaves at zero.
 */
package com.belretra.windmill.smartrcu.bluetooth;

public class MouseData
{
	public byte action = 0;
	public byte code = 0;
	public short x = 0;
	public short y = 0;

	public MouseData(byte action, byte code, short x, short y)
	{
		this.action = action;
		this.code = code;
		this.x = x;
		this.y = y;
	}
	
	public MouseData(byte action, byte code)
	{
		this.action = action;
		this.code = code;
	}
}
