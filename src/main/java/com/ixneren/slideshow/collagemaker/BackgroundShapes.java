/*
 * Registers background shapes with the inherited BackgroundShapeProvider registry from a static
 * initializer, so the registrations run once, when the class is first initialized, and not before.
 * Each register call returns a BackgroundShape, and a shape gets an outline by calling setPath on
 * that returned object. "rect2" is only registered here and gets no path, "rrect2" takes a path
 * from the provider's buildRoundedPath helper, and "circles1" gets a hand-built cubic Bézier
 * outline.
 */
package com.ixneren.slideshow.collagemaker;

import android.graphics.Path;

import com.ixneren.common.android.collagemaker.BackgroundShapeProvider;
import com.ixneren.common.android.collagemaker.model.BackgroundShape;

public class BackgroundShapes extends BackgroundShapeProvider {
	static {
		// Only registered; unlike the two shapes below, no setPath call follows, so this shape
		// keeps whatever path register gives it.
		register("rect2", 1, 470f);
		// setPath is chained onto the BackgroundShape that register returns, so the rounded path
		// is attached in the same statement that registers the shape.
		register("rrect2", 1, 450f).setPath(BackgroundShapeProvider.buildRoundedPath(0.09375f));
		
		// The returned shape is held in a local because its path takes many statements to build
		// and is attached only at the end of this block.
		BackgroundShape bs = register("circles1", 1, 440f);
		
		// Scalloped outline in unit coordinates
		Path p = new Path();
		// The outline runs clockwise on screen (y down): left to right along the top, down the
		// right side, right to left along the bottom, then up the left side. Each cubic ends where
		// the next begins, and lobes meet at cusps about 0.047 in from the edge, for example
		// (0.3361, 0.0467) on the top.
		p.moveTo(0.2228f, 0.0056f);
		p.cubicTo(0.2439f, -0.0027f, 0.2681f, -0.0025f, 0.2892f, 0.0061f);
		p.cubicTo(0.3090f, 0.0137f, 0.3250f, 0.0288f, 0.3361f, 0.0467f);
		p.cubicTo(0.3446f, 0.0348f, 0.3537f, 0.0229f, 0.3664f, 0.0151f);
		p.cubicTo(0.3895f, -0.0005f, 0.4198f, -0.0050f, 0.4461f, 0.0045f);
		p.cubicTo(0.4681f, 0.0115f, 0.4859f, 0.0279f, 0.4978f, 0.0473f);
		p.cubicTo(0.5066f, 0.0327f, 0.5184f, 0.0199f, 0.5334f, 0.0116f);
		p.cubicTo(0.5572f, -0.0021f, 0.5873f, -0.0044f, 0.6128f, 0.0064f);
		p.cubicTo(0.6325f, 0.014f, 0.6478f, 0.0296f, 0.6594f, 0.0469f);
		p.cubicTo(0.6683f, 0.0326f, 0.6799f, 0.0196f, 0.6949f, 0.0115f);
		p.cubicTo(0.7184f, -0.0019f, 0.7481f, -0.0045f, 0.7732f, 0.0061f);
		p.cubicTo(0.7936f, 0.0135f, 0.8097f, 0.0294f, 0.8208f, 0.0477f);
		p.cubicTo(0.8257f, 0.0415f, 0.8300f, 0.0347f, 0.8356f, 0.0290f);
		p.cubicTo(0.8520f, 0.0125f, 0.8749f, 0.0020f, 0.8984f, 0.0021f);
		p.cubicTo(0.9257f, 0.0015f, 0.9527f, 0.0150f, 0.9693f, 0.0365f);
		p.cubicTo(0.9852f, 0.0563f, 0.9915f, 0.0828f, 0.9875f, 0.1077f);
		p.cubicTo(0.9837f, 0.1328f, 0.9682f, 0.1548f, 0.9478f, 0.1695f);
		p.cubicTo(0.9723f, 0.1833f, 0.9900f, 0.2083f, 0.9945f, 0.2361f);
		p.cubicTo(0.9968f, 0.2537f, 0.9956f, 0.2723f, 0.9880f, 0.2886f);
		p.cubicTo(0.9804f, 0.3075f, 0.9655f, 0.3226f, 0.9485f, 0.3335f);
		p.cubicTo(0.9693f, 0.3455f, 0.9854f, 0.3654f, 0.9918f, 0.3886f);
		p.cubicTo(0.9991f, 0.4132f, 0.9959f, 0.4409f, 0.9825f, 0.4629f);
		p.cubicTo(0.9749f, 0.4772f, 0.9622f, 0.4879f, 0.9486f, 0.4965f);
		p.cubicTo(0.9596f, 0.5042f, 0.9706f, 0.5124f, 0.9781f, 0.5237f);
		// Some control points lie just outside the unit square, such as x = 1.0004 here or x =
		// -0.0060 further down. The curve bulges to the edge, so its control-point bounds run
		// slightly past 0 and 1.
		p.cubicTo(0.9952f, 0.5476f, 1.0004f, 0.5797f, 0.9910f, 0.6077f);
		p.cubicTo(0.9842f, 0.6298f, 0.9684f, 0.6485f, 0.9486f, 0.6602f);
		p.cubicTo(0.9638f, 0.6696f, 0.9770f, 0.6825f, 0.9850f, 0.6986f);
		p.cubicTo(0.9980f, 0.7233f, 0.9992f, 0.7539f, 0.9880f, 0.7794f);
		p.cubicTo(0.9800f, 0.7985f, 0.9653f, 0.8140f, 0.9476f, 0.8244f);
		p.cubicTo(0.9650f, 0.8367f, 0.9788f, 0.8544f, 0.9843f, 0.8751f);
		p.cubicTo(0.9917f, 0.9005f, 0.9875f, 0.9292f, 0.9724f, 0.9511f);
		p.cubicTo(0.9599f, 0.9703f, 0.9396f, 0.9843f, 0.9171f, 0.9889f);
		p.cubicTo(0.8979f, 0.9938f, 0.8775f, 0.9902f, 0.8596f, 0.9821f);
		p.cubicTo(0.8432f, 0.9741f, 0.8300f, 0.9607f, 0.8203f, 0.9454f);
		p.cubicTo(0.8108f, 0.9596f, 0.7995f, 0.9732f, 0.7842f, 0.9814f);
		p.cubicTo(0.7640f, 0.9931f, 0.7392f, 0.9967f, 0.7166f, 0.9906f);
		p.cubicTo(0.6918f, 0.9848f, 0.6711f, 0.9673f, 0.6583f, 0.9456f);
		p.cubicTo(0.6446f, 0.9694f, 0.6208f, 0.9877f, 0.5934f, 0.9920f);
		p.cubicTo(0.5740f, 0.9960f, 0.5536f, 0.9921f, 0.5360f, 0.9835f);
		p.cubicTo(0.5206f, 0.9754f, 0.5078f, 0.9630f, 0.4985f, 0.9484f);
		// This short segment, from (0.4985, 0.9484) to (0.4936, 0.9506), only bridges two bottom
		// lobes; similar tiny joins follow at (0.3364, 0.9479) and (0.0461, 0.8255).
		p.cubicTo(0.4970f, 0.9458f, 0.4943f, 0.9490f, 0.4936f, 0.9506f);
		p.cubicTo(0.4805f, 0.9715f, 0.4588f, 0.9869f, 0.4345f, 0.9915f);
		p.cubicTo(0.4124f, 0.9965f, 0.3886f, 0.9920f, 0.3692f, 0.9805f);
		p.cubicTo(0.3556f, 0.9727f, 0.3451f, 0.9607f, 0.3364f, 0.9479f);
		p.cubicTo(0.3359f, 0.9478f, 0.3349f, 0.9477f, 0.3344f, 0.9477f);
		p.cubicTo(0.3236f, 0.9640f, 0.3089f, 0.9786f, 0.2904f, 0.9859f);
		p.cubicTo(0.2690f, 0.9951f, 0.2439f, 0.9953f, 0.2224f, 0.9865f);
		p.cubicTo(0.2022f, 0.9790f, 0.1860f, 0.9633f, 0.1754f, 0.9449f);
		p.cubicTo(0.1569f, 0.9774f, 0.1174f, 0.9974f, 0.0803f, 0.9894f);
		p.cubicTo(0.0513f, 0.9841f, 0.0257f, 0.9631f, 0.0147f, 0.9358f);
		p.cubicTo(0.0046f, 0.9120f, 0.0052f, 0.8838f, 0.0167f, 0.8605f);
		p.cubicTo(0.0232f, 0.8464f, 0.0339f, 0.8349f, 0.0461f, 0.8255f);
		p.cubicTo(0.0462f, 0.8250f, 0.0463f, 0.8240f, 0.0464f, 0.8235f);
		p.cubicTo(0.0321f, 0.8145f, 0.0194f, 0.8027f, 0.0114f, 0.7877f);
		p.cubicTo(0.0019f, 0.7696f, -0.0026f, 0.7486f, 0.0007f, 0.7283f);
		p.cubicTo(0.0043f, 0.6999f, 0.0226f, 0.6748f, 0.0469f, 0.6603f);
		p.cubicTo(0.0285f, 0.6490f, 0.0130f, 0.6322f, 0.0058f, 0.6117f);
		p.cubicTo(-0.0060f, 0.5815f, -0.0004f, 0.5454f, 0.0199f, 0.5202f);
		p.cubicTo(0.0271f, 0.5104f, 0.0369f, 0.5032f, 0.0469f, 0.4965f);
		p.cubicTo(0.0207f, 0.4817f, 0.0028f, 0.4537f, 0.0001f, 0.4238f);
		p.cubicTo(-0.0038f, 0.3879f, 0.0155f, 0.3512f, 0.0468f, 0.3333f);
		p.cubicTo(0.0403f, 0.3284f, 0.0331f, 0.3243f, 0.0273f, 0.3184f);
		p.cubicTo(0.0126f, 0.3031f, 0.0024f, 0.2830f, 0.0003f, 0.2617f);
		p.cubicTo(-0.0044f, 0.2251f, 0.0154f, 0.1872f, 0.0477f, 0.1695f);
		p.cubicTo(0.0293f, 0.1564f, 0.0148f, 0.1376f, 0.0095f, 0.1154f);
		p.cubicTo(0.0027f, 0.0897f, 0.0080f, 0.0609f, 0.0239f, 0.0395f);
		p.cubicTo(0.0411f, 0.0147f, 0.0717f, 0.0002f, 0.1017f, 0.0023f);
		p.cubicTo(0.1317f, 0.0037f, 0.1590f, 0.0222f, 0.1741f, 0.0477f);
		// The last cubic ends exactly at the moveTo point (0.2228, 0.0056), so the outline is
		// continuous before it is closed.
		p.cubicTo(0.1859f, 0.0295f, 0.2021f, 0.0132f, 0.2228f, 0.0056f);
		p.close();
		
		// setPath is called only after the path is complete, so the shape never holds a partly
		// built outline.
		bs.setPath(p);
	}
}
