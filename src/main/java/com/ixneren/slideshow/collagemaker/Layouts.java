/*
 * Fills the inherited LayoutProvider with collage layouts from a static initializer, so they are
 * added only once, when the class is first initialized. Each Layout gets a name, a group string,
 * an int, a boolean and an array of Hole regions. Hole coordinates use a 0 to 511 frame with y
 * growing downward: rectangles, circles given as x, y and radius, and polygons given as flat x, y
 * vertex lists.
 */
package com.ixneren.slideshow.collagemaker;

import com.ixneren.common.android.collagemaker.LayoutProvider;
import com.ixneren.common.android.collagemaker.model.Hole;
import com.ixneren.common.android.collagemaker.model.Layout;

public class Layouts extends LayoutProvider {

	static {

		// The layout named "0" has an empty group string and an empty Hole array, so it defines no
		// regions at all.
		addLayout(new Layout("0", "", 0,false, new Hole[] {
				}
		));
		
		// With center (256, 256) and half-sizes of 256, this single rectangle spans 0 to 512 on
		// both axes, which is the whole frame.
		addLayout(new Layout("rect_1", "rect",0, true, new Hole[] {
				Hole.newRectCenter(256, 256, 256, 256)
				}
		));
		
		// Centers at x = 128 and x = 384, each with a half-width of 128, cover 0 to 256 and 256 to
		// 512, so the two rectangles split the frame into left and right halves with no gap.
		addLayout(new Layout("rect_2_h", "rect", 0, true, new Hole[] {
				Hole.newRectCenter(128, 256, 128, 256),
				Hole.newRectCenter(384, 256, 128, 256),
				}
		));
		
		// Both quadrilaterals share the slanted edge from (170, 0) to (340, 511), so together they
		// tile the full square.
		addLayout(new Layout("diagonal_2_d2tb1", "diagonal", 0,true, new Hole[] {
				Hole.newPath(0f, 0f, 170f, 0f, 340f, 511f, 0f, 511f),
				Hole.newPath(170f, 0f, 511f, 0f, 511f, 511f, 340f, 511f),
				}
		));
		
		// A radius of 220 around (256, 256) leaves a 36-unit margin on every side.
		addLayout(new Layout("circle_1_c", "circle",0, false, new Hole[] {
				Hole.newCircle(256, 256, 220)
				}
		));
		
		// The centers are 156 apart on each axis, about 220.6 apart in a straight line, which is
		// less than the radius sum of 110 + 180 = 290, so the two circles overlap.
		addLayout(new Layout("circle_2_d1", "circle",0, false, new Hole[] {
				Hole.newCircle(140, 372, 110),
				Hole.newCircle(296, 216, 180)
			}
		));

		// Ten vertices alternate between outer tips, for example (256, 0), and inner corners, for
		// example (331, 152), which gives a five-pointed star.
		addLayout(new Layout("star_1_p5", "star",0, false, new Hole[] {
				Hole.newPath(
						499, 176, 377, 295, 406, 463,
						256, 384, 105, 463, 134, 295,
						12, 176, 180, 152, 256, 0,
						331, 152)
				}
		));
		
		// The first polygon has 18 vertices (nine points) and sits in the lower right. The second
		// has 10 vertices (five points) and sits in the upper-left corner, within x 14 to 205 and
		// y 20 to 200.
		addLayout(new Layout("star_2_p9_p5", "star",0, false, new Hole[] {
				Hole.newPath(
						497, 288, 477, 347, 475, 410,
						422, 442, 381, 489, 320, 480,
						258, 489, 217, 442, 164, 410,
						162, 347, 142, 288, 181, 240,
						204, 182, 265, 169, 320, 140,
						374, 169, 435, 182, 458, 240),
				Hole.newPath(
						205, 89, 176, 141, 168, 200,
						110, 190, 51, 200, 43, 141,
						14, 89, 68, 63, 110, 20,
						151, 63)
				}
		));

		// Each y is written as 480 minus a height, so the top lobes reach y = 32 and the tip is at
		// (256, 480). The right half is listed from the notch at (256, 116) down to the tip, and
		// then the left half mirrors it back up. The tip appears twice, and the final vertex
		// repeats the first one.
		addLayout(new Layout("heart_1_c", "heart",0, false, new Hole[] {
				Hole.newPath(
						256, 480-364, 
						256+19, 480-393,
						256+43, 480-418,
						256+69, 480-435,
						256+92, 480-444,
						256+113, 480-448,
						256+134, 480-447,
						256+153, 480-444,
						256+180, 480-433,
						256+199, 480-418,
						256+218, 480-395,
						256+232, 480-366,
						256+240, 480-333,
						256+244, 480-305,
						256+244, 480-286,
						256+242, 480-269,
						256+232, 480-239,
						256+222, 480-218,
						256+205, 480-191,
						256+185, 480-165,
						256+166, 480-143,
						256+144, 480-121,
						256+117, 480-94,
						256+79, 480-60,
						256+40, 480-29,
						256, 480,
						256, 480,
						256-40, 480-29,
						256-79, 480-60,
						256-117, 480-94,
						256-144, 480-121,
						256-166, 480-143,
						256-185, 480-165,
						256-205, 480-191,
						256-222, 480-218,
						256-232, 480-239,
						256-242, 480-269,
						256-244, 480-286,
						256-244, 480-305,
						256-240, 480-333,
						256-232, 480-366,
						256-218, 480-395,
						256-199, 480-418,
						256-180, 480-433,
						256-153, 480-444,
						256-134, 480-447,
						256-113, 480-448,
						256-92, 480-444,
						256-69, 480-435,
						256-43, 480-418,
						256-19, 480-393,
						256, 480-364)
				}
		));

		
		// Each half follows its side of the heart outline from the notch at (256, 116) to the tip.
		// Both halves then list the same zigzag crack points in the same order, ending at (225,
		// 146). Because the crack is identical, the two halves meet exactly along the same jagged
		// edge.
		addLayout(new Layout("heart_2_broken", "heart",0, false, new Hole[] {
					Hole.newPath(
							256, 480-364, 
							256+19, 480-393,
							256+43, 480-418,
							256+69, 480-435,
							256+92, 480-444,
							256+113, 480-448,
							256+134, 480-447,
							256+153, 480-444,
							256+180, 480-433,
							256+199, 480-418,
							256+218, 480-395,
							256+232, 480-366,
							256+240, 480-333,
							256+244, 480-305,
							256+244, 480-286,
							256+242, 480-269,
							256+232, 480-239,
							256+222, 480-218,
							256+205, 480-191,
							256+185, 480-165,
							256+166, 480-143,
							256+144, 480-121,
							256+117, 480-94,
							256+79, 480-60,
							256+40, 480-29,
							256, 480,
							
							256-9, 480-67,
							
							256+12, 480-133, 
							
							256-22, 480-239,
						    
							256+11, 480-295, 
						    256-31, 480-334),

					Hole.newPath(
							256, 480-364, 
							256-19, 480-393,
							256-43, 480-418,
							256-69, 480-435,
							256-92, 480-444,
							256-113, 480-448,
							256-134, 480-447,
							256-153, 480-444,
							256-180, 480-433,
							256-199, 480-418,
							256-218, 480-395,
							256-232, 480-366,
							256-240, 480-333,
							256-244, 480-305,
							256-244, 480-286,
							256-242, 480-269,
							256-232, 480-239,
							256-222, 480-218,
							256-205, 480-191,
							256-185, 480-165,
							256-166, 480-143,
							256-144, 480-121,
							256-117, 480-94,
							256-79, 480-60,
							256-40, 480-29,
							256, 480,
						

							256-9, 480-67,
							256+12, 480-133, 
							256-22, 480-239,
						    
							256+11, 480-295, 
						    256-31, 480-334)
					}
		));
			
	}

}
