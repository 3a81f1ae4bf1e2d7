/*
 * Holds a shape's kind, size, scale and list of Point objects; the full constructor stores new
 * Point copies, so later changes to the caller's points do not reach it.
 */
package app.robot;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

public final class ShapeData {
  
  public byte kind,size;
  public double scale;
  public List points=new ArrayList();    // list of Point instances
  
  public ShapeData() {
  }
  
  public ShapeData(byte kind,byte size,double scale,List points) {
    this.kind=kind;
    this.size=size;
    this.scale=scale;
    for (int pointNo=0;pointNo<points.size();pointNo++) {  // copies the points
      this.points.add(new Point(((Point)points.get(pointNo)).x,((Point)points.get(pointNo)).y));
    }
  }
  
}
