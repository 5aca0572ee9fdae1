/*
 * Runs sensor reads on these tags through one Reader. Each int method first narrows the reader's
 * selection to one tag, using the TID prefix from RfmicronTag.getTagSelect plus the tag's EPC. It
 * then sets inventory selection target 2 and reads a fixed memory location for the model. The RSSI
 * and temperature-code reads first switch on the reader's continuous carrier and add a
 * model-specific criterion from RfmicronTag. Outside selectSensor, the mask, carrier and read
 * calls are retried while they return -4, but the target is set only once. These methods return 0
 * or the first nonzero reader status, never the words read.
 */
package com.jaldetor.lib.rfid.vendor.tag.sensor.rfmicron;

import com.jaldetor.lib.rfid.Reader;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.remote.codec.SysUtil2;

public class RfmicronReader {
	private static final String TAG = "RfmicronReader";
	private static final boolean LOG_ENABLED = true;
	
	/**
	 * Non-null, guaranteed by the constructor; every method configures and reads through it.
	 */
	private final Reader READER;
	
	/**
	 * Caps each retry loop at 50 calls. The do-while with --retry > 0 runs call 50 with retry at 1
	 * and then stops, each call preceded by SysUtil2.sleep(10). A -4 on the 50th call is returned
	 * as is.
	 */
	private static final int MAX_RETRIES = 50;
	
	public RfmicronReader(Reader reader) {
		if (reader == null) {
			throw new NullPointerException();
		}
		
		READER = reader;
	}
	
	/**
	 * Selects by the family TID prefix, not by one EPC, and ignores the status of both reader
	 * calls.
	 */
	public void selectSensor() {
		LogUtil.log(3, LOG_ENABLED, TAG, "selectSensor()");

		SelectionCriterias selectionCriterias = RfmicronTag.getTagSelect(RfmicronTag.Model.MODEL_ALL);
		READER.setSelectionMask(selectionCriterias);
		READER.setInventorySelectionTarget(2);
	}
	
	public int readSensorModelNumber(String epc) {
		LogUtil.log(3, LOG_ENABLED, TAG, "readSensorModelNumber() epc=" + epc);
		
		SelectionCriterias selectionCriterias = RfmicronTag.getTagSelect(RfmicronTag.Model.MODEL_ALL);
		// The EPC is a hex string, so the mask length is four bits per character: a 24-character
		// EPC gives a 96-bit mask compared from bit address 16 in bank 1. The result is only
		// logged, so a failed criterion does not stop the read.
		int result = selectionCriterias.makeCriteria(
				4, 
				1, 
				epc, 
				16, 
				epc.length() * 4, 
				0);
		LogUtil.log(3, LOG_ENABLED, TAG, "makeCriteria() result=" + result);
		
		// Retry while the reader returns -4
		int retry = MAX_RETRIES;
		do {
			SysUtil2.sleep(10);
			result = READER.setSelectionMask(selectionCriterias);
		} while (result == -4 && --retry > 0);
		if (result != 0) {
			LogUtil.log(3, LOG_ENABLED, TAG, "Failed to set selection mask! (" + result + ")");
			return result;
		}
		
		// Tried once, unlike the mask; a nonzero status returns with the mask already set.
		result = READER.setInventorySelectionTarget(2);
		if (result != 0) {
			LogUtil.log(3, LOG_ENABLED, TAG, "Failed to set invenotry selection target! (" + result + ")");
			return result;
		}
		
		retry = MAX_RETRIES;
		do {
			SysUtil2.sleep(10);
			// Five words from word 1 of bank 2, the TID bank named in the failure log.
			result = READER.read(2, 1, 5);
		} while (result == -4 && --retry > 0);
		if (result != 0) {
			LogUtil.log(3, LOG_ENABLED, TAG, "Failed to read model number from TID memory! (" + result + ")");
			return result;
		}
		
		// Always 0 here, because any failure returned above.
		return result;
	}
	
	public int readSensorCode(String epc, RfmicronTag.Model model) {
		LogUtil.log(3, LOG_ENABLED, TAG, "readSensorCode() epc=" + epc + ", model=" + model.name());
		
		SelectionCriterias selectionCriterias = RfmicronTag.getTagSelect(model);
		int result = selectionCriterias.makeCriteria(
				4, 
				1, 
				epc, 
				16, 
				epc.length() * 4, 
				0);
		LogUtil.log(3, LOG_ENABLED, TAG, "makeCriteria() result=" + result);
		
		int retry = MAX_RETRIES;
		do {
			SysUtil2.sleep(10);
			result = READER.setSelectionMask(selectionCriterias);
		} while (result == -4 && --retry > 0);
		if (result != 0) {
			LogUtil.log(3, LOG_ENABLED, TAG, "Failed to set selection mask! (" + result + ")");
			return result;
		}
		
		result = READER.setInventorySelectionTarget(2);
		if (result != 0) {
			LogUtil.log(3, LOG_ENABLED, TAG, "Failed to set invenotry selection target! (" + result + ")");
			return result;
		}
		
		int bank;
		int wordPointer;
		// The sensor code sits in a different place per model: 401 at word 11 of bank 3, 402 and
		// 403 in bank 0 at words 11 and 12. MODEL_ALL or MODEL_INVALID gives -3, but only after
		// the mask and target were already sent.
		if (model == RfmicronTag.Model.MODEL_401) {
			bank = 3;
			wordPointer = 11;
		} else if (model == RfmicronTag.Model.MODEL_402) {
			bank = 0;
			wordPointer = 11;
		} else if (model == RfmicronTag.Model.MODEL_403) {
			bank = 0;
			wordPointer = 12;
		} else {
			LogUtil.log(3, LOG_ENABLED, TAG, "Unsupported model type!");
			return -3;
		}
	
		retry = MAX_RETRIES;
		do {
			SysUtil2.sleep(10);
			result = READER.read(bank, wordPointer, 1);
		} while (result == -4 && --retry > 0);
		if (result != 0) {
			LogUtil.log(3, LOG_ENABLED, TAG, "Failed to read sensor code! (" + result + ")");
			return result;
		}
		
		return result;
	}
	
	public int readSensorRssiCode(String epc, RfmicronTag.Model model) {
		LogUtil.log(3, LOG_ENABLED, TAG, "readSensorRssiCode() epc=" + epc + ", model=" + model.name());
		
		int retry = MAX_RETRIES;
		int result;
		do {
			SysUtil2.sleep(10);
			// The carrier is switched on before any selection, and nothing in this method switches
			// it back off, even on a later failure.
			result = READER.Rfmicron_enableContinuousCarrier(true);
		} while (result == -4 && --retry > 0);
		if (result != 0) {
			LogUtil.log(3, LOG_ENABLED, TAG, "Failed to set set rfmicron energizing carrier! (" + result + ")");
			return result;
		}
		
		SelectionCriterias selectionCriterias = RfmicronTag.getTagSelect(model);
		result = selectionCriterias.makeCriteria(
				4, 
				1, 
				epc, 
				16, 
				epc.length() * 4, 
				0);
		LogUtil.log(3, LOG_ENABLED, TAG, "makeCriteria() result=" + result);
		
		// Adds the RSSI-code criterion, enabled with masked value 0. RfmicronTag turns this into
		// the 8-bit mask 20 in bank 3, at bit 208 for 403 and bit 160 otherwise.
		selectionCriterias.addAll(RfmicronTag.getTagRssiCodeSelect(model, true, 0));
		
		retry = MAX_RETRIES;
		do {
			SysUtil2.sleep(10);
			result = READER.setSelectionMask(selectionCriterias);
		} while (result == -4 && --retry > 0);
		if (result != 0) {
			LogUtil.log(3, LOG_ENABLED, TAG, "Failed to set selection mask! (" + result + ")");
			return result;
		}
		
		result = READER.setInventorySelectionTarget(2);
		if (result != 0) {
			LogUtil.log(3, LOG_ENABLED, TAG, "Failed to set invenotry selection target! (" + result + ")");
			return result;
		}
		
		int bank;
		int wordPointer;
		// The RSSI code is at word 9 of bank 3 for 401 and at word 13 of bank 0 for 402 and 403.
		if (model == RfmicronTag.Model.MODEL_401) {
			bank = 3;
			wordPointer = 9;
		} else if (model == RfmicronTag.Model.MODEL_402) {
			bank = 0;
			wordPointer = 13;
		} else if (model == RfmicronTag.Model.MODEL_403) {
			bank = 0;
			wordPointer = 13;
		} else {
			LogUtil.log(3, LOG_ENABLED, TAG, "Unsupported model type!");
			return -3;
		}
	
		retry = MAX_RETRIES;
		do {
			SysUtil2.sleep(10);
			result = READER.read(bank, wordPointer, 1);
		} while (result == -4 && --retry > 0);
		if (result != 0) {
			LogUtil.log(3, LOG_ENABLED, TAG, "Failed to read rssi code! (" + result + ")");
			return result;
		}
		
		return result;
	}
	
	public int readSensorTemperatureCode(String epc, RfmicronTag.Model model) {
		LogUtil.log(3, LOG_ENABLED, TAG, "readSensorTemperatureCode() epc=" + epc + ", model=" + model.name());
		
		// Every model but 403 gets -3 before any reader call, so the carrier is left untouched.
		if (model != RfmicronTag.Model.MODEL_403) {
			return -3;
		}
		
		int retry = MAX_RETRIES;
		int result;
		do {
			SysUtil2.sleep(10);
			result = READER.Rfmicron_enableContinuousCarrier(true);
		} while (result == -4 && --retry > 0);
		if (result != 0) {
			LogUtil.log(3, LOG_ENABLED, TAG, "Failed to set set rfmicron energizing carrier! (" + result + ")");
			return result;
		}
		
		SelectionCriterias selectionCriterias = RfmicronTag.getTagSelect(model);
		result = selectionCriterias.makeCriteria(
				4, 
				1, 
				epc, 
				16, 
				epc.length() * 4, 
				0);
		LogUtil.log(3, LOG_ENABLED, TAG, "makeCriteria() result=" + result);
		
		SelectionCriterias temperatureCodeSelectionCriteria = RfmicronTag.getTagTemperatureCodeSelect(model);
		// The helper returns null for any model but 403; after the check above it is non-null
		// here, and the check keeps null out of addAll.
		if (temperatureCodeSelectionCriteria != null) {
			selectionCriterias.addAll(temperatureCodeSelectionCriteria);
		}
		
		retry = MAX_RETRIES;
		do {
			SysUtil2.sleep(10);
			result = READER.setSelectionMask(selectionCriterias);
		} while (result == -4 && --retry > 0);
		if (result != 0) {
			LogUtil.log(3, LOG_ENABLED, TAG, "Failed to set selection mask! (" + result + ")");
			return result;
		}
		
		result = READER.setInventorySelectionTarget(2);
		if (result != 0) {
			LogUtil.log(3, LOG_ENABLED, TAG, "Failed to set invenotry selection target! (" + result + ")");
			return result;
		}
		
		// The temperature code is one word, at word 14 of bank 0.
		int bank = 0;
		int wordPointer = 14;
		
		retry = MAX_RETRIES;
		do {
			SysUtil2.sleep(10);
			result = READER.read(bank, wordPointer, 1);
		} while (result == -4 && --retry > 0);
		if (result != 0) {
			LogUtil.log(3, LOG_ENABLED, TAG, "Failed to read temperature code! (" + result + ")");
			return result;
		}
		
		return result;
	}
	
	public int readSensorTemperatureCalibrationData(String epc, RfmicronTag.Model model) {
		LogUtil.log(3, LOG_ENABLED, TAG, "readSensorTemperatureCalibrationData() epc=" + epc + ", model=" + model.name());
		
		// Unlike the temperature-code read, this switches on no carrier and adds no extra
		// criterion; only the TID prefix and the EPC select the tag.
		if (model != RfmicronTag.Model.MODEL_403) {
			return -3;
		}
		
		SelectionCriterias selectionCriterias = RfmicronTag.getTagSelect(model);
		int result = selectionCriterias.makeCriteria(
				4, 
				1, 
				epc, 
				16, 
				epc.length() * 4, 
				0);
		LogUtil.log(3, LOG_ENABLED, TAG, "makeCriteria() result=" + result);
		
		int retry = MAX_RETRIES;
		do {
			SysUtil2.sleep(10);
			result = READER.setSelectionMask(selectionCriterias);
		} while (result == -4 && --retry > 0);
		if (result != 0) {
			LogUtil.log(3, LOG_ENABLED, TAG, "Failed to set selection mask! (" + result + ")");
			return result;
		}
		
		result = READER.setInventorySelectionTarget(2);
		if (result != 0) {
			LogUtil.log(3, LOG_ENABLED, TAG, "Failed to set invenotry selection target! (" + result + ")");
			return result;
		}
		
		// Four words starting at word 8 of bank 3.
		int bank = 3;
		int wordPointer = 8;
		
		retry = MAX_RETRIES;
		do {
			SysUtil2.sleep(10);
			result = READER.read(bank, wordPointer, 4);
		} while (result == -4 && --retry > 0);
		if (result != 0) {
			LogUtil.log(3, LOG_ENABLED, TAG, "Failed to read temperature calibration code! (" + result + ")");
			return result;
		}
		
		return result;
	}
}
