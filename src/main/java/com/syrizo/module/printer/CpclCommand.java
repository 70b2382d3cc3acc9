package com.syrizo.module.printer;

import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Accumulates CPCL command lines as GB2312-encoded byte arrays, in the order the methods are
 * called.
 */
public class CpclCommand {
    private List<byte[]> Command = new ArrayList<byte[]>();

    public enum BARCODETYPE {
        CODE128A("128"),
        UCCEAN128("UCCEAN128"),
        CODE39("39"),
        CODE39C("39C"),
        CODE93("93"),
        EAN13("EAN13"),
        EAN13_2("EAN132"),
        EAN13_5("EAN135"),
        EAN8("EAN8"),
        EAN8_2("EAN82"),
        EAN8_5("EAN85"),
        CODABAR("CODABAR"),
        POSTNET("POSTNET"),
        UPCA("UPCA"),
        UPCA_2("UPCA2"),
        UPCA_5("UPCA5"),
        UPCE("UPCE"),
        UPCE_2("UPCE2"),
        UPCE_5("UPCE5"),
        MSI("MSI");

        private final String value;

        private BARCODETYPE(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    public enum FONTTYPE {
        ENGLISH_8_12("1"),
        GB18030_16_16("55"),
        GB18030_32_32("4"),
        GB2312_24_24("2");

        private final String value;

        private FONTTYPE(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    public enum BITMAP_MODE {
        OVERWRITE(0),
        OR(1),
        XOR(2);

        private final int value;

        private BITMAP_MODE(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * 清除打印指令集合
     */
    public void clrCommand() {
        this.Command.clear();
    }

    /**
     * Empty strings are dropped; each line gets CRLF, and if the encoding is unavailable the line
     * is skipped silently.
     */
    private void addStrToCommand(String str) {
        byte[] data;
        if (!str.equals("")) {
            str += "\r\n";
            try {
                data = str.getBytes("gb2312");
                this.Command.add(data);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    public void setPageSize(int width, int height, int left, int dpi) {
        // CPCL header line: offset, horizontal and vertical resolution, page height, and quantity
        // 1.
        addStrToCommand(String.format("! %s %s %s %s 1", left, dpi, dpi, height));
        addStrToCommand(String.format("PAGE-WIDTH %s", width));
    }

    public void endPage() {
        addStrToCommand("FORM");
    }

    /**
     * 纸张预走
     *
     * @param length
     */
    public void preFeed(int length) {
        addStrToCommand(String.format("PREFEED %s", length));
    }

    /**
     * 打印当前页
     * @param orient    1 竖向, 2 横向
     */
    public void print(int orient) {
        addStrToCommand(orient==2 ? "POPRINT" : "PRINT");
    }

    /**
     * 设置蜂鸣
     * @param level
     */
    public void addBeep(int level) {
        addStrToCommand(String.format("BEEP %s", level));
    }

    /**
     * 横向和纵向放大的比例
     *
     * @param x 横向
     * @param y 纵向
     */
    public void setMag(int x, int y) {
        addStrToCommand(String.format("SETMAG %s %s", x, y));
    }

    /**
     * 设置下划线状态
     * @param underline
     */
    public void setUnderline(boolean underline) {
        addStrToCommand(String.format("UNDERLINE %s", underline ? "ON" : "OFF"));
    }

    /**
     * 设置字间距
     * @param offset
     */
    public void setSp(int offset) {
        addStrToCommand(String.format("SETSP %s", offset));
    }

    /**
     * 文字加粗
     * @param f
     */
    public void setBold(int f) {
        // The "!U1" prefix places this utility command on the same line as SETBOLD.
        addStrToCommand(String.format("!U1 SETBOLD %s", f));
    }

    /**
     * 打印字符
     *
     *
     * @param x           起点横坐标
     * @param y           起点纵坐标
     * @param size        字体放大倍数
     * @param bold        加粗值
     * @param underline   下划线
     * @param rotation    旋转角度（0为不旋转）
     * @param content
     */
    public void addText(int x, int y, int size, int bold, boolean underline, int rotation, String content) {
        // Magnification, bold and underline are sent before every TEXT line, and magnification is
        // reset afterwards so later items are not scaled.
        this.setMag(size, size);         // 字体放大
        this.setBold(bold);
        this.setUnderline(underline);

        // TEXT{旋转角度} 字体 字号 x y 文本
        addStrToCommand(String.format("TEXT%s 55 0 %s %s %s", rotation==0 ? "" : rotation, x, y, content));
        this.setMag(0, 0);
    }

    /**
     * 定义一条线段
     * @param x1        起点横坐标
     * @param y1        起点纵坐标
     * @param x2        终点横坐标
     * @param y2        终点纵坐标
     * @param width     线宽
     */
    public void addLine(int x1, int y1, int x2, int y2, int width) {
        // CPCL: LINE x0 y0 x1 y1 width.
        this.addStrToCommand(String.format("LINE %s %s %s %s %s", x1, y1, x2, y2, width));
    }

    /**
     * 画边框，只能画长方形的。
     *
     *
     * @param x1			x左上角坐标
     * @param y1			y左上角坐标
     * @param x2			x右下角坐标
     * @param y2			y右下角坐标
     * @param linewidth		线宽
     */
    public void addBox(int x1, int y1, int x2, int y2, int linewidth) {
        this.addStrToCommand(String.format("BOX %s %s %s %s %s", x1, y1, x2, y2, linewidth));
    }

    /**
     * CPCL一维条码命令
     * <NL><VLINEAR|BARCODE> <barcode type> <module> <ratio> <height> <X> <Y><NL>
     * <data head><data><NL>
     *
     *
     * @param codetype     条码类型
     * @param x            条码X坐标
     * @param y            条码Y坐标
     * @param height       条码高度
     * @param readable     是否显示条码数据对应的字符
     * @param readable_size      条码字符字体大小
     * @param orientation    旋转角度，非0时竖向打印
     * @param content      条码数据
     */
    public void add1DBarcode(BARCODETYPE codetype, int x, int y, int height, boolean readable, int readable_size, int orientation, String content) {
        if (readable) {
            setMag(readable_size, readable_size);
            addStrToCommand("BARCODE-TEXT 55 0 3");
        }
        else
            addStrToCommand("BARCODE-TEXT OFF");

        // Module width 1 and ratio 20 are fixed; any non-zero orientation selects VBARCODE.
        addStrToCommand(String.format("%s %s 1 20 %s %s %s %s", orientation==0?"BARCODE":"VBARCODE", codetype.getValue(), height, x, y, content));
        setMag(0, 0);
    }

    /**
     * CPCL二维条码命令
     * <NL>BARCODE QR <X> <Y> <model> <UnitWidth> {<ECC level>,[<mask>]}<NL>
     * <data head>,<data><NL>
     * ENDQR
     *
     *
     * @param x           横向坐标（x）
     * @param y           纵向坐标（y）
     * @param width       正方形宽
     * @param code        生成二维码代码字符串
     */
    public void addQRCode(int x, int y, int width, String code) {
        /** QRCODE Command Parameter
         * BARCODE QR <X> <Y> <model> <UnitWidth> <ECC level> <Input Mode>,<data> ENDQR
         */
        addStrToCommand(String.format("BARCODE QR %s %s M 2 U %s\r\nMA,%s\r\nENDQR", x, y, Math.min(Math.max(width / 35, 1), 32), code));
    }

    /**
     * 绘制位图
     *
     *
     * @param x       横向坐标（x）
     * @param y       纵向坐标（y）
     * @param mode    位图绘制模式
     * @param width   位图宽度
     * @param bitmap  位图
     */
    public void addBitmap(int x, int y, BITMAP_MODE mode, int width, Bitmap bitmap) {
        if (bitmap != null) {
            final int ALIGNMENT = 8;
            byte[] pixels;
            // Width is rounded up to a multiple of 8 so each row fits whole bytes, e.g. 100
            // becomes 104; height keeps the aspect ratio.
            int w = ((width + ALIGNMENT - 1) / ALIGNMENT) * ALIGNMENT;
            int h = w * bitmap.getHeight() / bitmap.getWidth();
            Bitmap grayBitmap = PrintPicture.toGrayscale(bitmap);
            Bitmap rszBitmap = PrintPicture.resizeImage(grayBitmap, w, h);
            pixels = PrintPicture.bitmapToBWPix(rszBitmap);
            // Height is recomputed from the actual pixel count after the resize.
            h = pixels.length / w;
            addStrToCommand("BITMAP " + x + "," + y + "," + (w/ALIGNMENT) + "," + h + "," + mode.getValue() + "," );
            byte[] command = PrintPicture.pixToTscCmd(pixels);
            for(int i=0; i < command.length; i++) {
                this.Command.add(new byte[]{command[i]});
            }
            addStrToCommand("\r\n");
        }
    }

    /**
     * 返回打印命令数据
     * @return
     */
    public List<byte[]> getCommand() {
        return this.Command;
    }
}
