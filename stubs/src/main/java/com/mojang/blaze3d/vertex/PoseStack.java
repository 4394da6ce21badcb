// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.PoseStack: only what Polis calls. Keeps a 2D
// translate-and-scale per pose, so GuiGraphics can place recorded text where it would land on screen.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    /** {translateX, translateY, scaleX, scaleY} of each pushed pose; the top is the current one. */
    private final Deque<float[]> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new float[] {0, 0, 1, 1});
    }

    public void m_85836_() { poses.push(poses.peek().clone()); }

    public void m_85849_() {
        // Keeps the base pose, where Minecraft's popPose would remove it too.
        if (poses.size() > 1) poses.pop();
    }

    public void m_252880_(float x, float y, float z) {
        float[] pose = poses.peek();
        pose[0] += x * pose[2];
        pose[1] += y * pose[3];
    }

    public void m_85841_(float x, float y, float z) {
        float[] pose = poses.peek();
        pose[2] *= x;
        pose[3] *= y;
    }

    /** Where a point drawn at (x, y) lands under the current pose. */
    public int screenX(float x) { return Math.round(poses.peek()[0] + x * poses.peek()[2]); }

    public int screenY(float y) { return Math.round(poses.peek()[1] + y * poses.peek()[3]); }
}
