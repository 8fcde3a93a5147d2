/*
 * Static geometry for the page curl. updateScreen sets the corners pF (bottom-right), pG
 * (top-right) and pE (bottom-left). The getPoint methods derive the fold points from the moving
 * corner pA using fixed angles. The corner points are shared static objects handed out directly.
 */
package com.prinetor.ui.widget.singleImage;

import android.graphics.Point;

public class PointCalculater
{
	private static final double DEGREE_3 = 35.0d;

	private static Point pF = new Point();
	private static Point pG = new Point();
	private static Point pE = new Point();

	/**
	 * With CA = pF.x - pA.x, pC lies CA·sin(DEGREE_3) above pF and CA·(1 + cos(DEGREE_3)) to its
	 * left.
	 */
	public static Point getPointC(Point pA)
	{
		Point pC = new Point();
		// CH = CA*sin3
		float sCA = pF.x - pA.x;
		float sCH = (float) (sCA * Math.sin(Math.toRadians(DEGREE_3)));
		pC.y = (int) (pF.y - sCH);

		// HA = CA*cos3
		float sHA = (float) (sCA * Math.cos(Math.toRadians(DEGREE_3)));
		pC.x = (int) (pF.x - sCA - sHA);

		return pC;
	}

	/**
	 * pB always lies on the top edge. With pA at pF, sAF is 0, so pB starts to the right of pG by
	 * pF.y / tan(72.5°) and then moves left as far as pA does.
	 */
	public static Point getPointB(Point pA)
	{
		Point pB = new Point();
		// AJ=BJ/tan(1/2A)
		float sBJ = pF.y;
		float sAF = pF.x - pA.x;
		float sAJ = (float) (sBJ / Math.tan(Math.toRadians(72.5)));

		// BG=AF-AJ
		float sBG = sAF - sAJ;
		pB.x = (int) (pG.x - sBG);
		pB.y = 0;
		return pB;
	}

	public static Point getPointD(Point pA, Point pB)
	{
		Point pD = new Point();
		// DL=DB*sin3
		float sDB = pG.x - pB.x;
		float sDL = (float) (sDB * Math.sin(Math.toRadians(DEGREE_3)));
		pD.y = (int) (-sDL);

		// LB=DB*cos3
		float sLB = (float) (sDB * Math.cos(Math.toRadians(DEGREE_3)));
		pD.x = (int) (pG.x - sDB - sLB);
		return pD;
	}

	public static Point getpE()
	{
		return pE;
	}

	public static Point getpG()
	{
		return pG;
	}

	public static Point getpF()
	{
		return pF;
	}

	public static void updateScreen(int ScreenWidth, int ScreenHeight)
	{
		pF.x = ScreenWidth;
		pF.y = ScreenHeight;
		pG.x = ScreenWidth;
		pG.y = 0;
		pE.x = 0;
		pE.y = ScreenHeight;
	}

}
