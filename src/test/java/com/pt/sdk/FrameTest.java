/*
 * Checks TrackerManager.Framer and ControlFrame without a device. Frames are cut from a byte
 * stream however it is chunked, a request is written and parsed back unchanged, and malformed
 * frames are refused with IllegalArgumentException.
 */
package com.pt.sdk;

import static org.junit.Assert.*;

import com.pt.sdk.request.FileTransferStart;

import org.junit.Test;

public class FrameTest {
    TrackerManager.Framer framer = new TrackerManager.Framer();

    @Test
    public void framerCutsFramesSplitOverChunksOrSharingOneAndDropsJunk() {
        // Bytes before a '$' are dropped, and no frame is returned until its closing CR has
        // arrived.
        framer.append("xx$RIF,Q".getBytes());
        assertNull(framer.getFrame());
        // This chunk ends one frame, holds a whole second one and starts a third; getFrame returns
        // them one at a time and keeps the partial tail for the next append.
        framer.append("=1\r$SIF,S=0,P=PT40\r$RE".getBytes());
        ControlFrame rif = framer.getFrame();
        assertEquals("RIF", rif.mType);
        assertEquals("1", rif.getKV().get("Q"));
        ControlFrame sif = framer.getFrame();
        assertEquals("SIF", sif.mType);
        assertEquals("PT40", sif.getKV().get("P"));
        assertNull(framer.getFrame());
        framer.append("V,E=1\r".getBytes());
        assertEquals("REV", framer.getFrame().mType);
        // A lone CR between frames yields no empty frame.
        framer.append("\r$RIF,Q=2\r".getBytes());
        assertEquals("2", framer.getFrame().getKV().get("Q"));
    }

    @Test
    public void requestWrittenThenParsedBack() {
        FileTransferStart fts = new FileTransferStart("3", "fw.bin", 1000);
        assertEquals("$RFS,Q=1,I=3,F=fw.bin,Z=1000\r", new String(fts.toBytes()));
        framer.append(fts.toBytes());
        BaseRequest back = new BaseRequest(framer.getFrame());
        assertEquals("RFS", back.mType);
        assertEquals(fts.getKV(), back.getKV());
        assertEquals(Integer.valueOf(1), back.getVersion());
        assertEquals("fw.bin", back.getValue(BaseRequest.Key.FN));
    }

    @Test
    public void malformedFramesAreRefused() {
        // Each string lacks a type, a key, a value, the leading '$' or the closing CR, or has a
        // two-letter key.
        for (String bad : new String[]{"$\r", "$,Q=1\r", "$RIF,Q\r", "$RIF,QQ=1\r", "RIF,Q=1\r", "$RIF,Q=1"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> new ControlFrame(new StringBuffer(bad)));
        }
        framer.append("$RIF,,Q=1\r".getBytes());
        assertThrows(IllegalArgumentException.class, () -> framer.getFrame());
        framer.append("$SIF,Q=1\r".getBytes());
        // The frame itself parses, but BaseResponse refuses it because it carries no S status.
        assertThrows(IllegalArgumentException.class, () -> new BaseResponse(framer.getFrame()));
    }
}
