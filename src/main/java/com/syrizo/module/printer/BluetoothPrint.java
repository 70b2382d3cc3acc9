/*
 * Turns a JSON label description into CPCL commands and sends them to a paired Bluetooth printer.
 * Callers first list bonded imaging-class devices with getDeviceNames, which also restores the
 * selection from the address saved under PRN_LABEL; setDefPrinterIndex changes and saves that
 * selection. print then connects to the selected device, has parse build the whole command list
 * through CpclCommand, writes it chunk by chunk, and closes the socket. Positions and sizes in the
 * JSON are millimetres or 96-dpi pixels, which getDot scales to 200-dpi printer dots.
 */
package com.syrizo.module.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.tools.ToolToast;
import com.syrizo.utils.LocalSys;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BluetoothPrint {
	/**
	 * Only bonded devices whose major class is IMAGING are listed as printers.
	 */
	private final int 	CLASS_BT_PRINTER = BluetoothClass.Device.Major.IMAGING;
	private final String PRN_LABEL = "PRN_LABEL";
	private final int 	PRN_DPI = 200;

	private BluetoothAdapter	btAdapter;
	private OutputStream		outStream;
	private Activity			mContext;
	private List<BluetoothDevice> btDevices = new ArrayList<>();
	private List<String> 		btNames = new ArrayList<>();
	/**
	 * Reads the address saved under PRN_LABEL; an empty value makes hasDefPrinter false.
	 */
	private String				defBluetoothMac = LocalSys.Defs(PRN_LABEL);
	private int					defPrinterIndex = 0;
	
	//蓝牙打印初始化
    public BluetoothPrint(Activity context) {
        mContext = context;
    }

    /**
	 * 通过默认蓝牙打印机打印
	 * @param JsonText		打印数据内容
	 */
	public boolean print(JSONObject JsonText) {
		// btDevices stays empty until getDeviceNames has run on this instance, so print refuses
		// even when an address is saved.
		if (!hasDefPrinter() || btDevices.size() == 0) {
			ToolToast.warning(mContext, "请选择蓝牙打印机", 3000).show();
			return false;
		}

		BluetoothSocket btSocket;
		BluetoothDevice btDevice;

		btDevice = btDevices.get(defPrinterIndex);
		btSocket = connect(btDevice);
		if (btSocket==null) {
			ToolToast.warning(mContext, "无法连接蓝牙打印机", 3000).show();
			return false;
        }
		
		try {
			// Each element of pdata is one CPCL line already encoded by CpclCommand, written and
			// flushed in order.
			outStream = btSocket.getOutputStream();
			List<byte[]> pdata = parse(JsonText);
			for (int i=0; i<pdata.size(); i++) {
				outStream.write(pdata.get(i));
				outStream.flush();
	        }
			outStream.close();
		} catch (IOException e) {
			outStream = null;
			disconnect(btSocket);
			ToolToast.error(mContext, "向打印机写入数据失败", 3000).show();
			return false;
		}
		disconnect(btSocket);
		return true;
	}

	/**
	 * 解析配置并生成打印指令
	 * @param text 打印配置参数信息
	 * @return 打印指令数据
	 */
	private List<byte[]> parse(JSONObject text) {
		CpclCommand		labelCommand = new CpclCommand();
		int				firstPage, lastPage;

		JSONArray 		copies = text.getJSONArray("copies");
		JSONObject 		page = text.getJSONObject("page");
		// copies holds the first and last page numbers; without it one page numbered 1 is printed,
		// and [2,4] prints pages 2, 3 and 4, each substituted into {page} markers.
		firstPage = (null==copies) ? 1 : copies.getInteger(0);
		lastPage = (null==copies) ? 1 : copies.getInteger(1);

		for (int i=firstPage; i<=lastPage; i++) {
			labelCommand.setPageSize( getDot(page, "Width"), getDot(page, "Height"), getDot(page, "Left"), PRN_DPI );
			// The text and line arrays are emitted in the key order of the JSONObject; other keys
			// are ignored.
			for (String key: text.keySet()) {
				switch (key) {
					case "text":
						prnText(labelCommand, i, text.getJSONArray("text"));
						break;

					case "line":
						prnLine(labelCommand, text.getJSONArray("line"));
						break;

					default:
						break;
				}
			}
		  	labelCommand.endPage();
			// Orient 2 makes CpclCommand emit POPRINT, any other value PRINT.
			labelCommand.print( (getInt(page, "Orient")==2) ? 2 : 1 );
		}
		// All pages accumulate in one list, each page closed by FORM and a print command.
		return labelCommand.getCommand();
	}

	/**
	 * 打印文本及条码
	 *
	 * @param label	打印指令
	 * @param copy	当前页号
	 * @param text	文本项列表
	 */
	private void prnText(CpclCommand label, int copy, JSONArray text) {
		for (int i=0; i<text.size(); i++) {
			JSONObject jo = text.getJSONObject(i);
			String 	type = "";
			int    	x = getDot(jo, "L");
			int		y = getDot(jo, "T");
			int		s = getSize(jo);
			String content = jo.getString("V");

			// Replaces {page} or {|page} with the page number before the type tag is looked up
			// and the remaining {...} markers are stripped.
			content = content.replaceAll("\\{(\\|?page)\\}", String.valueOf(copy));
			// The page marker is already replaced, so a {|page} tag is never taken as a type.
			type = textType(content);											//查找条码标签标示
			content = content.replaceAll("\\{(\\|?\\w+)\\}", "");	  	///{|qrcode,...}

			// A tag that matches none of these cases adds nothing for the item.
			if (type != null)
				switch (type) {
					case "currency":
						// Double.parseDouble throws NumberFormatException if the remaining content
						// is not numeric.
						content = textCny(Double.parseDouble(content));				//金额转中文大写
						label.addText(x, y, s, getBold(jo), getUnderline(jo), getRotation(jo), content);
						break;
					case "code39":
						label.add1DBarcode(CpclCommand.BARCODETYPE.CODE39, x, y, getDot(jo, "H"), true, getSize(jo), getRotation(jo), content);
						break;
					case "ean13":
						label.add1DBarcode(CpclCommand.BARCODETYPE.EAN13, x, y, getDot(jo, "H"), true, getSize(jo), getRotation(jo), content);
						break;
					case "baronly":
						// Same CODE128A barcode as barcode, but with its readable text turned off.
						label.add1DBarcode(CpclCommand.BARCODETYPE.CODE128A, x, y, getDot(jo, "H"), false, getSize(jo), getRotation(jo), content);
						break;
					case "barcode":
						label.add1DBarcode(CpclCommand.BARCODETYPE.CODE128A, x, y, getDot(jo, "H"), true, getSize(jo), getRotation(jo), content);
						break;
					case "qrcode":
						// W is the QR area width in dots; addQRCode turns it into a unit size by
						// dividing by 35, kept between 1 and 32.
						label.addQRCode(x, y, getDot(jo, "W"), content);
						break;
				}
			else {
				label.addText(x, y, s, getBold(jo), getUnderline(jo), getRotation(jo), content);
			}
		}
	}

	/**
	 * 打印线条
	 *
	 * @param label	打印指令
	 * @param line	线条列表
	 */
	private void prnLine(CpclCommand label, JSONArray line) {
		for (int i=0; i<line.size(); i++) {
			JSONObject jo = line.getJSONObject(i);
			int    	x = getDot(jo, "L");
			int		y = getDot(jo, "T");
			// W and H go through getInt, so they count as 96-dpi pixels with any unit text
			// dropped; a value of 1 leaves that end coordinate at the start point.
			int		w = getInt(jo, "W");
			int		h = getInt(jo, "H");
			//宽或高为1时终点保持起点坐标
			if (w!=1) x += getDot(w);

			if (h!=1) y += getDot(h);
			label.addLine(getDot(jo, "L"), getDot(jo, "T"), x, y, 2);
		}
	}

	/**
	 * 坐标系数单位预处理
     * 像素点数 = 打印机分辨率DPI * 逻辑坐标尺寸
     * 逻辑坐标使用CSS像素尺寸（96 dpi）
     *
     * 英寸（in） = 25.4 毫米 (mm)
	 *
	 * @param jo
	 * @param key
	 * @return
	 */
	private int getDot(JSONObject jo, String key) {
		// A missing key gives an empty string, which returns 0 below; a key holding null returns 0
		// at once.
		String   value = (key != null && jo.containsKey(key) ? jo.getString(key) : "");
		if (value == null) return 0;

		//分离单位与数值
		String  suffix = value.replaceAll("^[0-9\\-.]+", "");
		value = value.replaceAll("[^0-9\\-.]+$", "");
		if (TextUtils.isEmpty(value)) return 0;
		if ("mm".equals(suffix.toLowerCase())) {
			return (int) (Double.parseDouble(value) * PRN_DPI / 25.4);
		}
		return getDot((int) Double.parseDouble(value));
	}

	/**
	 * 坐标系数单位预处理, 96 dpi 像素转化
	 *
	 * @param px
	 * @return
	 */
	private int getDot(int px) {
		// Integer arithmetic truncates: 96 px becomes 200 dots, 50 px becomes 104.
		return px * PRN_DPI / 96;
	}

	/**
	 * 获取整数字段
	 *
	 * @param jo	JSON脚本信息
	 * @param key	获取的字段名
	 * @return
	 */
	private int getInt(JSONObject jo, String key) {
		String ss = (key != null && jo.containsKey(key)) ? jo.getString(key) : null;
		if (ss == null) {
			return 0;
		}
		// Characters are removed wherever they sit, so "12.7pt" becomes 12.7 and then 12; a
		// leftover such as "." or "1-2" makes Double.valueOf throw NumberFormatException.
		ss = ss.replaceAll("[^0-9\\-.]+", "");	//删除字符串中非数字、-、.字符
		return TextUtils.isEmpty(ss) ? 0 : Double.valueOf(ss).intValue();
	}

	/**
	 * 获取浮点字段
	 *
	 * @param jo	JSON脚本信息
	 * @param key	获取的字段名
	 * @return
	 */
	private float getFloat(JSONObject jo, String key) {
		String ss = (key != null && jo.containsKey(key)) ? jo.getString(key) : null;
		if (ss == null) {
			return 0f;
		}
		ss = ss.replaceAll("[^0-9\\-.]+", "");	//删除字符串中非数字、-、.字符
		return TextUtils.isEmpty(ss) ? 0f : Double.valueOf(ss).floatValue();
	}

	//字号（pt）转为放大倍数，最大16
	private int getSize(JSONObject jo) {
		// Points become dots at 200/72 each, then are divided by 16: 12 pt gives 2.08, so
		// magnification 2, and sizes below about 5.8 pt give 0.
		return Math.min((int) (getFloat(jo, "S") * PRN_DPI / 72 / 16), 16);
	}

	private int getBold(JSONObject jo) {
		// A missing B counts as bold; any nonzero value yields SETBOLD 3.
		int bold = (jo.containsKey("B")) ? getInt(jo, "B") : 1;
		return (bold == 0) ? 0 : 3;
	}

	private boolean getUnderline(JSONObject jo) {
		return (getInt(jo, "U") == 1);
	}

	private int getRotation(JSONObject jo) {
		// The sign is dropped, so -90 prints as 90; any other angle prints unrotated.
		int ag = Math.abs(getInt(jo, "G"));
		return (ag != 90 && ag != 180 && ag != 270) ? 0 : ag;
	}

    private CpclCommand.BARCODETYPE findBarcodeType(String str) {
        CpclCommand.BARCODETYPE defaultType = CpclCommand.BARCODETYPE.CODE128A;
        CpclCommand.BARCODETYPE[] type =  CpclCommand.BARCODETYPE.values();

        for (CpclCommand.BARCODETYPE b : type) {
            // The enum's value string is compared case-insensitively, so "ean13" finds EAN13; no
            // match keeps CODE128A.
            if (("" + b.getValue()).equalsIgnoreCase(str)) {
                defaultType = b;
                break;
            }
        }
        return defaultType;
    }

    private CpclCommand.BITMAP_MODE findBitmapMode(int type) {
        CpclCommand.BITMAP_MODE defaultMode = CpclCommand.BITMAP_MODE.OVERWRITE;
        CpclCommand.BITMAP_MODE[] mode = CpclCommand.BITMAP_MODE.values();

        for (CpclCommand.BITMAP_MODE b : mode) {
            if (b.getValue() == type) {
                defaultMode = b;
                break;
            }
        }        
        return defaultMode;
    }
	
	//查找条码类型
	private String textType(String string) {
		// Matches only a "{|tag...}" marker that ends the string: "12.5{|currency}" yields
		// "currency", while "{|qrcode}x" yields null and is printed as text.
		Pattern pattern = Pattern.compile("\\{\\|([a-z0-9]+)(.*)\\}$", Pattern.CASE_INSENSITIVE);
		Matcher match = pattern.matcher(string);

		return (match.find())
				? match.group(1)
				: null;
	}

	private String textCny(Double digit) {
		if (digit == 0) return "零元整";

		String[] HanDigiStr = new String[]{"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
		String[] HanDiviStr = new String[]{"元", "拾", "佰", "仟", "万", "拾", "佰", "仟", "亿", "拾", "佰", "仟", "万"};
		String[] DigitUnit = new String[]{"角", "分"};
		StringBuilder SB = new StringBuilder();
		String strx = String.format(Locale.US, "%.2f", digit);
		// ndot is the place index of the leading integer digit: for "1005.30" it is 3, which
		// selects the thousands unit.
		int ndot = strx.indexOf(".") - 1;

		String[] subv = strx.split("");
		// HanDiviStr holds 13 units, so amounts of up to 13 integer digits are converted.
		if (ndot >= 13) return "数值超大";
		// An amount below one yuan has no integer part, so it starts at the jiao digit.
		for (int i = 0; i <= ndot && digit >= 1; i++) {
			if (Integer.parseInt(subv[i]) > 0) {
				SB.append(HanDigiStr[Integer.parseInt(subv[i])]);
				SB.append(HanDiviStr[ndot - i]);
			}
			else {
				// A zero at the yuan, wan or yi place still writes its unit: 10000 gives 壹万元整.
				if ((ndot - i) % 4 == 0) {
					SB.append(HanDiviStr[ndot - i]);
				}
				else {
					// A single 零 is written only before a non-zero digit: 1005.30 gives 壹仟零伍元叁角零分.
					if (i < ndot && !subv[i + 1].equals("0")) SB.append("零");
				}
			}
		}
		if (strx.endsWith(".00")) {
			return String.format("%s整", SB.toString());
		}
		// ndot + 2 skips the decimal point to reach the jiao digit.
		int ndigit = ndot + 2;
		for (int i = 0; i < 2; i++) {
			SB.append(HanDigiStr[Integer.parseInt(subv[ndigit + i])]);
			SB.append(DigitUnit[i]);
		}
		return SB.toString();
	}

	/**
	 * 创建一个安全的蓝牙套接字
	 *
	 * @param dev
	 * @return 连接失败时返回null
	 */
	private BluetoothSocket connect(BluetoothDevice dev) {
		BluetoothSocket	btSocket = null;
		try {
			// Opens an RFCOMM socket to the standard Serial Port Profile UUID; on IOException the
			// socket is closed and null returned after a toast.
			btSocket = dev.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			btSocket.connect();
		} catch (IOException e) {
			disconnect(btSocket);
			btSocket = null;
			ToolToast.warning(mContext, "无法连接蓝牙打印机", 3000).show();
		}
		return btSocket;
	}

	/**
	 * Accepts null and ignores errors on close.
	 */
	private void disconnect(BluetoothSocket btSocket) {
        try {
            if (btSocket != null)
                btSocket.close();
        } catch (IOException e) {
        }
    }
	
	//获取已配对蓝牙打印机名称列表
	public List<String> getDeviceNames(boolean refresh) {
		// Devices are listed once and reused unless refresh is set; the internal list itself is
		// returned, and null when no adapter, Bluetooth is off or no printer is paired.
		if (btNames.size()==0 || refresh) {
			if (!listPairedPrinterDevices())
				return null;
		}
		return btNames;
	}
	
	public void setDefPrinterIndex(int selectedIndex) {
		defPrinterIndex = Math.max(selectedIndex, 0);
		// A negative index sets index 0 but saves an empty address, so hasDefPrinter turns false
		// and print refuses.
		defBluetoothMac = (0<=selectedIndex && selectedIndex <btDevices.size()) ? btDevices.get(selectedIndex).getAddress() : "";
		LocalSys.Defs(PRN_LABEL, defBluetoothMac);
	}
	
	public int getDefPrinterIndex() {
		return defPrinterIndex;
	}
	
	public String getDefPrinterMac() {
		return defBluetoothMac;
	}

	public boolean hasDefPrinter() {
		return !TextUtils.isEmpty(defBluetoothMac);
	}
	
	/**
     * 枚举已配对的蓝牙打印设备
     * @return 是否找到打印设备
     */
    private boolean listPairedPrinterDevices() {
		// Clears earlier results so a refresh cannot keep stale devices or a stale index.
		btDevices.clear();
		btNames.clear();
		defPrinterIndex = 0;

		btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (null == btAdapter) {
			ToolToast.warning(mContext, "没有找到蓝牙适配器", 3000).show();
			return false;
		}
		if (!btAdapter.isEnabled()) {
			ToolToast.warning(mContext, "请先打开蓝牙", 3000).show();
			return false;
		}
    	
    	Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
          for (BluetoothDevice dev : pairedDevices) {
              BluetoothClass btc = dev.getBluetoothClass();
              if (btc.getMajorDeviceClass() == CLASS_BT_PRINTER){
				  // Restores the selection by matching the saved address; if nothing matches, the
				  // first printer is selected.
				  if (dev.getAddress().equals(defBluetoothMac))
					  defPrinterIndex = btDevices.size();
            	  btDevices.add(dev);
                  btNames.add(dev.getName());
              }
          }
          if (btDevices.size()==0) {
			  ToolToast.warning(mContext, "没有已配对的蓝牙打印机，\n请在系统设置里使用蓝牙连接打印机",3000 ).show();
		  }
          return (btDevices.size()>0);
    }
}
