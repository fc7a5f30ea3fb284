/*
 * Checks UndoStack as a linear history. Three saved states are undone back to the first and one
 * step is redone. A new save then discards the remaining redo step and returns what it dropped.
 * The test also checks that getPreviousStateOfType finds the crop state and that the crop state
 * carries the original's bitmap and frame ids.
 */
package com.ixneren.common.android.undo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UndoStackTest {

  @Test
  public void undoRedoAndNewEditDropsRedoStates() {
    UndoStack stack = new UndoStack();
    ImageState original = new ImageState("bitmap0", "frame0");
    CropImageState crop = new CropImageState(original, 0.5f, 0.5f, 0.4f, 0.6f, 90);
    MixImageState mix = new MixImageState(crop, 200, 100, 0.5f, 0.5f, 45, 2);
    stack.saveState(original);
    stack.saveState(crop);
    stack.saveState(mix);

    assertSame(crop, stack.undo());
    assertSame(original, stack.undo());
    // After two undos the cursor sits on the first saved state, so nothing older is left to undo.
    assertFalse(stack.hasUndo());
    assertSame(crop, stack.redo());
    assertEquals("bitmap0", crop.getBitmapId());
    assertEquals("frame0", crop.getFrameId());

    StickerImageState sticker = new StickerImageState();
    List<UndoState> dropped = stack.saveState(sticker);
    // Saving while one redo step (mix) is pending drops exactly that step and hands it back.
    assertEquals(1, dropped.size());
    assertSame(mix, dropped.get(0));
    assertFalse(stack.hasRedo());
    assertSame(crop, stack.getPreviousStateOfType(CropImageState.class));
  }
}
