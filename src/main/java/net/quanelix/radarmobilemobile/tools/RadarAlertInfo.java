package net.quanelix.radarmobilemobile.tools;

import java.util.Date;

/**
 * One live alert on a plate: where and when it was sent, its thanks, and whether this user has
 * already thanked it.
 */
public class RadarAlertInfo {
	public double latitude;
	public double longitude;
	public Date date;
	public int merci;
	public boolean dejaMerci;
}
