/*
 * Checks that label layouts given as JSON reach a paired Bluetooth printer as CPCL text. The
 * printer helper turns on the adapter with one bonded device and captures every byte written to
 * that device's RFCOMM socket; print decodes those bytes as GB2312 so that Chinese text can be
 * compared. The tests cover unit conversion, text, barcodes and lines, page ranges and
 * orientation, refusal without a valid printer choice, falling back when a saved printer is no
 * longer paired, and the raw box and bitmap commands.
 */
package com.syrizo.module.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;

import com.alibaba.fastjson.JSON;
import com.syrizo.tms.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

/**
 * Extends AppTest, so each test starts with the app's static state reset.
 */
public class LabelPrintTest extends AppTest {
    /** Bluetooth on and one paired device of the given major class; returns what its socket receives. */
    public static ByteArrayOutputStream printer(int major) throws IOException {
        ShadowBluetoothDevice.reset(); // a fresh socket: the stand-in keeps one
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        BluetoothDevice dev = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(dev).setName("QR-386A");
        // The BluetoothClass is read back from a Parcel holding only the major value;
        // setDataPosition(0) rewinds the parcel so createFromParcel reads that int.
        Parcel p = Parcel.obtain();
        p.writeInt(major);
        p.setDataPosition(0);
        shadowOf(dev).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(p));
        shadowOf(bt).setBondedDevices(Collections.singleton(dev));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // Both write overloads are overridden, so single bytes and arrays alike go into got and
        // never reach the unconnected pipe.
        shadowOf(dev.createRfcommSocketToServiceRecord(UUID.randomUUID())).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) {
                got.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                got.write(b, off, len);
            }
        });
        return got;
    }

    /**
     * Prints one layout on a fresh single-printer setup and returns what the socket received; it
     * also asserts that exactly the one device is listed and that print reports success.
     */
    private String print(String layout) throws IOException {
        ByteArrayOutputStream got = printer(1536);
        BluetoothPrint bp = new BluetoothPrint(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals("[QR-386A]", String.valueOf(bp.getDeviceNames(true)));
        bp.setDefPrinterIndex(0);
        assertTrue(bp.print(JSON.parseObject(layout)));
        return new String(got.toByteArray(), Charset.forName("GB2312"));
    }

    @Test
    public void textAndLineItemsBecomeCpcl() throws IOException {
        String cpcl = print("{page:{Width:'76mm',Height:400,Left:0},copies:[1,1],"
                + "text:[{L:'10mm',T:100,S:12,V:'上海',G:90,U:1},{L:0,T:0,S:0,B:0,V:'x',G:-270},{L:0,T:0,V:'y',G:45},"
                + "{L:0,T:0,S:10,V:'1005.2{|currency}'},{L:0,T:0,V:'100000{|currency}'},{L:0,T:0,V:'0{|currency}'},"
                + "{L:0,T:0,V:'1234567.89{|currency}'},{L:0,T:0,V:'0.5{|currency}'},"
                + "{L:0,T:0,H:'5mm',V:'A1{|code39}'},{L:0,T:0,H:48,V:'B2{|baronly}',G:90},{L:0,T:0,W:96,V:'http://q{|qrcode}'}],"
                + "line:[{L:'1mm',T:48,W:96,H:1},{L:0,T:0,W:1,H:48}]}");
        // mm at 200 dpi, px at 96 dpi; 12 pt is magnification 2
        assertTrue(cpcl, cpcl.startsWith("! 0 200 200 833 1\r\nPAGE-WIDTH 598\r\n"));
        // Worked numbers: L 10 mm is 10 / 25.4 x 200 = 78.7 dots and T 100 px is 100 x 200 / 96 =
        // 208.3 dots, so fractions are dropped. G 90 picks TEXT90, U 1 turns bold and underline
        // on, and the magnification is reset to 0 0 after the item.
        assertTrue(cpcl, cpcl.contains("SETMAG 2 2\r\n!U1 SETBOLD 3\r\nUNDERLINE ON\r\nTEXT90 55 0 78 208 上海\r\nSETMAG 0 0\r\n"));
        // Size 0 sets no magnification, and G -270 is printed with TEXT270.
        assertTrue(cpcl, cpcl.contains("!U1 SETBOLD 0\r\nUNDERLINE OFF\r\nTEXT270 55 0 0 0 x\r\n"));
        // G 45 is not handled as a rotation, so the item prints as plain TEXT.
        assertTrue(cpcl, cpcl.contains("TEXT 55 0 0 0 y\r\n"));
        // The currency filter writes the amount in Chinese capital numerals; the cases below cover
        // a fraction, a whole amount, zero, seven digits and an amount below one.
        assertTrue(cpcl, cpcl.contains("TEXT 55 0 0 0 壹仟零伍元贰角零分\r\n"));
        assertTrue(cpcl, cpcl.contains("TEXT 55 0 0 0 壹拾万元整\r\n"));
        assertTrue(cpcl, cpcl.contains("TEXT 55 0 0 0 零元整\r\n"));
        assertTrue(cpcl, cpcl.contains("TEXT 55 0 0 0 壹佰贰拾叁万肆仟伍佰陆拾柒元捌角玖分\r\n"));
        assertTrue(cpcl, cpcl.contains("TEXT 55 0 0 0 伍角零分\r\n"));
        // H 5 mm is 5 / 25.4 x 200 = 39.4, so the bar height is 39, and code39 keeps the
        // human-readable text on.
        assertTrue(cpcl, cpcl.contains("BARCODE-TEXT 55 0 3\r\nBARCODE 39 1 20 39 0 0 A1\r\n"));
        // baronly turns that text off, G 90 gives the vertical VBARCODE, and H 48 px is 48 x 200 /
        // 96 = 100 dots.
        assertTrue(cpcl, cpcl.contains("BARCODE-TEXT OFF\r\nVBARCODE 128 1 20 100 0 0 B2\r\n"));
        assertTrue(cpcl, cpcl.contains("BARCODE QR 0 0 M 2 U 5\r\nMA,http://q\r\nENDQR\r\n"));
        // a line runs from (L, T) by W px across or H px down; 1 keeps that coordinate
        assertTrue(cpcl, cpcl.contains("LINE 7 100 207 100 2\r\nLINE 0 0 0 100 2\r\n"));
        // A normally oriented page closes with FORM and then PRINT.
        assertTrue(cpcl, cpcl.endsWith("FORM\r\nPRINT\r\n"));
    }

    @Test
    public void copiesRangeNumbersPagesAndOrientChoosesPrint() throws IOException {
        // The page number is printed both as the {page} placeholder and through the page filter.
        String item = "text:[{L:0,T:0,V:'{page}'},{L:0,T:0,V:'P{|page}'}]";
        String one = print("{page:{Width:100,Height:100}," + item + "}");
        // Without copies, exactly one page is printed, and it is numbered 1.
        assertEquals(1, one.split("\r\nPRINT\r\n", -1).length - 1);
        assertTrue(one, one.contains("TEXT 55 0 0 0 1\r\n"));
        assertTrue(one, one.contains("TEXT 55 0 0 0 P1\r\n"));
        String pages = print("{page:{Width:100,Height:100,Orient:2},copies:[2,3]," + item + "}");
        // copies [2, 3] prints pages 2 and 3, each with its own header; Orient 2 ends each page
        // with POPRINT; Height 100 px becomes 208 dots.
        assertTrue(pages, pages.matches("(?s)! 0 200 200 208 1.*TEXT 55 0 0 0 2.*POPRINT.*! 0.*TEXT 55 0 0 0 3.*POPRINT\r\n"));
        // A range whose start exceeds its end sends no bytes, although print still returns true.
        assertEquals("", print("{page:{Width:100,Height:100},copies:[3,2]," + item + "}"));
    }

    @Test
    public void printRefusedWithoutChosenPrinter() throws IOException {
        ByteArrayOutputStream got = printer(1536);
        BluetoothPrint bp = new BluetoothPrint(Robolectric.buildActivity(Activity.class).setup().get());
        // Before the device list has been read, no printer is chosen.
        assertFalse(bp.print(JSON.parseObject("{page:{}}")));
        bp.getDeviceNames(true);
        // Index 3 is beyond the single listed device.
        bp.setDefPrinterIndex(3);
        assertFalse(bp.print(JSON.parseObject("{page:{}}")));
        assertEquals(0, got.size());
    }

    @Test
    public void aSavedPrinterNoLongerPairedLeavesTheFirstOneChosen() throws IOException {
        ByteArrayOutputStream got = printer(1536);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice first = bt.getBondedDevices().iterator().next();
        BluetoothDevice gone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(gone).setName("gone");
        shadowOf(gone).setBluetoothClass(first.getBluetoothClass());
        // Both devices are bonded in a fixed order, so the one named gone is index 1.
        shadowOf(bt).setBondedDevices(new LinkedHashSet<>(Arrays.asList(first, gone)));
        BluetoothPrint bp = new BluetoothPrint(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals("[QR-386A, gone]", String.valueOf(bp.getDeviceNames(true)));
        bp.setDefPrinterIndex(1);
        // The chosen device is unpaired before the list is read again.
        shadowOf(bt).setBondedDevices(Collections.singleton(first));
        assertEquals("[QR-386A]", String.valueOf(bp.getDeviceNames(true)));
        assertTrue(bp.print(JSON.parseObject("{page:{Width:100,Height:100}}")));
        assertTrue(new String(got.toByteArray()).endsWith("FORM\r\nPRINT\r\n"));
    }

    @Test
    public void cpclBoxAndBitmapCarryTheirCornersAndPixels() {
        CpclCommand cpcl = new CpclCommand();
        // The box corners and the line width appear in the command unchanged.
        cpcl.addBox(1, 2, 30, 40, 2);
        Bitmap black = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        cpcl.addBitmap(0, 0, CpclCommand.BITMAP_MODE.OVERWRITE, 8, black);
        List<byte[]> cmd = cpcl.getCommand();
        assertEquals("BOX 1 2 30 40 2\r\n", new String(cmd.get(0)));
        // Eight pixels fit one byte, so the width field is 1 byte and the height is 1 row.
        assertEquals("BITMAP 0,0,1,1,0,\r\n", new String(cmd.get(1)));
        // one byte of eight dark pixels, then the closing line
        assertEquals(4, cmd.size());
        assertEquals(1, cmd.get(2).length);
    }
}
