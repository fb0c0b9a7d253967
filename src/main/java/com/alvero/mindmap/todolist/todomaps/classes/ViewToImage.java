/*
 * Renders a tree of Node objects into one ARGB bitmap laid out left to right. The background
 * resource is stretched over the whole image, the root is drawn 20dp from the left and centred
 * vertically, and each deeper level sits in a column 30dp right of its parent. getBitmap places
 * the root and its direct children, and outputNode recurses for every lower level. Each node is
 * drawn by translating the canvas and calling its own draw, then joined to its parent by a curved
 * 1dp white stroke from the shared paint.
 */
package com.alvero.mindmap.todolist.todomaps.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import com.alvero.mindmap.todolist.todomaps.util.PixelUtil;

public class ViewToImage{

	private Context context;
	/**
	 * Shared stroke paint for every connector curve, set up once in the constructor.
	 */
	private Paint paint;
	
	public ViewToImage(Context context) {
		this.context = context;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(PixelUtil.dip2px(this.context, 1));
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
	}
	
	public Bitmap getBitmap(Node root,int backgroundId) {
		// Adds 20dp of margin on each side; at density 2 that is 40px per side, so 80px in total.
		int width = root.getTotalWidth()+PixelUtil.dip2px(context, 40);
		int height = root.getTotalHeight() + PixelUtil.dip2px(context, 40);
		Bitmap srcBmp = BitmapCache.get().decodeSampledBitmapFromResource(context.getResources(), backgroundId, width, height);
		
		Rect srcRect = new Rect();
		srcRect.set(0, 0, srcBmp.getWidth(), srcBmp.getHeight());
		
		Rect destRect = new Rect();
		destRect.set(0, 0, width, height);
		
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bmp);
		canvas.save();
		canvas.drawBitmap(srcBmp,srcRect,destRect,null);

		int x = PixelUtil.dip2px(context, 20);
		// Starts the root's centring; restoring afterwards returns later drawing to bitmap
		// coordinates, which the connector points assume.
		int y = (height - root.getNodeHeight())/2;
		canvas.translate(x,y);
		root.draw(canvas);
		canvas.restore();

		// Children's column begins 30dp past the root's right edge, and the first band starts 20dp
		// from the top.
		x = x + root.getNodeWidth() + PixelUtil.dip2px(context, 30);
		y = PixelUtil.dip2px(context, 20);
		for (Node child : root.getChildNodes()) {
			Point origin = new Point(x,y);
			outputNode(child, origin, canvas);
			
			// connector runs from the right middle of the root to the left middle of the child
			Point start = new Point(PixelUtil.dip2px(context, 20) + root.getNodeWidth() - 1,(height - root.getNodeHeight())/2 + root.getNodeHeight()/2);
			Point end = new Point(x,y + (child.getTotalHeight() - child.getNodeHeight())/2 + child.getNodeHeight()/2);
			// The curve is two quadratic segments meeting at the midpoint, with control points
			// pushed 10dp horizontally out from each end, giving an S shape between rows at
			// different heights.
			Point center = new Point((start.x+end.x)/2,(start.y+end.y)/2);
			Point c1 = new Point(start.x + PixelUtil.dip2px(context, 10),start.y);
			Point c2 = new Point(end.x - PixelUtil.dip2px(context, 10),end.y);
			Path p = new Path();
			p.moveTo(start.x, start.y);
			p.quadTo(c1.x, c1.y, center.x, center.y);
			p.quadTo(c2.x, c2.y, end.x,end.y);
			canvas.drawPath(p, paint);
			
			// Each child owns a band as tall as its getTotalHeight, and the next band starts 15dp
			// lower.
			y += child.getTotalHeight() + PixelUtil.dip2px(context, 15);
		}
		return bmp;
	}
	
	/**
	 * Draws n centred in the band that starts at origin and is getTotalHeight tall, then lays out
	 * its children one column to the right in the same way.
	 */
	private void outputNode(Node n,Point origin,Canvas canvas) {
		int totalHeight = n.getTotalHeight();
		int x = origin.x;
		int y = origin.y + (totalHeight - n.getNodeHeight())/2;
		canvas.save();
		canvas.translate(x, y);
		n.draw(canvas);
		canvas.restore();
		
		y = origin.y;
		x = origin.x + n.getNodeWidth() + PixelUtil.dip2px(context, 30);
		for (Node child : n.getChildNodes()) {
			Point o = new Point(x,y);
			outputNode(child, o, canvas);
			
			// Connector starts one pixel inside n's right edge at its vertical middle, matching
			// the position used when n was drawn.
			Point start = new Point(origin.x + n.getNodeWidth() - 1,origin.y + (totalHeight - n.getNodeHeight())/2 + n.getNodeHeight()/2);
			Point end = new Point(x,y + (child.getTotalHeight() - child.getNodeHeight())/2 + child.getNodeHeight()/2);
			Point center = new Point((start.x+end.x)/2,(start.y+end.y)/2);
			Point c1 = new Point(start.x + PixelUtil.dip2px(context, 10),start.y);
			Point c2 = new Point(end.x - PixelUtil.dip2px(context, 10),end.y);
			Path p = new Path();
			p.moveTo(start.x, start.y);
			p.quadTo(c1.x, c1.y, center.x, center.y);
			p.quadTo(c2.x, c2.y, end.x,end.y);
			canvas.drawPath(p, paint);

			y += child.getTotalHeight() + PixelUtil.dip2px(context, 15);
		}
	}
}
