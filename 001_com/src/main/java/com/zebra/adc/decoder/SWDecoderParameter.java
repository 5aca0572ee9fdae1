/*
 * Keeps decoder settings as number/value pairs in a text file on external storage, one "
 * <paramNum> <value>" line each, ending in CRLF. save builds the new content through output and
 * overwrites the file with it, load replays every well-formed line into
 * BarCodeReader.setParameter, and delete removes the file.
 */
package com.zebra.adc.decoder;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

public class SWDecoderParameter {

  private static final String TAG = "SWDecoderParameter";
  private static final boolean D = true;
  private static final String PATH_NAME = "swdecoder";
  private static final String FILE_NAME = "paramValue.txt";

  String mPath = String.format(Locale.US, "%s/%s", Environment.getExternalStorageDirectory(),
                               PATH_NAME);

  String mFileName = String.format(Locale.US, "%s/%s", mPath, FILE_NAME);

  public SWDecoderParameter() {
  }

  public void save(int paramNum, int value) {
    File dir = new File(mPath);

    if(!dir.exists()) {
      if(!dir.mkdirs()) {
        return;
      }

      // The directory becomes readable and traversable by everyone but writable only by the owner;
      // the file below gets the same read/write split.
      dir.setReadable(true, false);
      dir.setExecutable(true, false);
      dir.setWritable(true, true);
    }

    File file = new File(mFileName);
    if(!file.exists()) {
      try {
        file.createNewFile();
      } catch (IOException e) {
          return;
        }

      file.setReadable(true, false);
      file.setWritable(true, true);
    }

    try {
      // output must read the old file before the FileWriter below truncates it, otherwise every
      // earlier pair would be lost.
      String data = output(file, paramNum, value);

      FileWriter fileWriter = new FileWriter(file);

      BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

      bufferedWriter.write(data, 0, data.length());

      bufferedWriter.flush();
      bufferedWriter.close();

    } catch (IOException e) {
    }

  }

  public boolean load(BarCodeReader swDecoder) {
    File file = new File(mFileName);
    if(!file.exists()) {
      return false;
    }

    try {
      BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
      String line;

      // Each line has the form " <paramNum> <value>"
      while ((line = bufferedReader.readLine()) != null) {
        // The leading space makes split yield an empty first element, so " 12 5" gives ["", "12",
        // "5"]; lines without exactly three parts or with non-numeric parts are skipped.
        String param[] = line.split(" ");
        if(param.length != 3) {
          continue;
        }
        int paramNum;
        int paramValue;
        try {
          paramNum = Integer.parseInt(param[1]);
          paramValue = Integer.parseInt(param[2]);
        } catch (NumberFormatException e) {
          continue;
        }
        swDecoder.setParameter(paramNum, paramValue);
      }
      bufferedReader.close();

    } catch (IOException e) {
        return false;
      }

    return true;
  }

  public void delete() {
    File deleteFile = new File(mFileName);

    if(deleteFile.exists()) {
      deleteFile.delete();
    }
  }

  public String output(File file, int param, int value) {
    StringBuilder stringBuilder = new StringBuilder();
    // The space after the number keeps param 12 from matching a line for 120, and matches must
    // cover the whole line, so " 12 7" becomes " 12 <value>".
    String paramStr = " " + param + " .*";
    boolean written = false;

    try {
      BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
      String line;

      while ((line = bufferedReader.readLine()) != null) {
        if(line.matches(paramStr)){
          stringBuilder.append(" ").append(param).append(" ");
          stringBuilder.append(value).append("\r\n");
          written =  true;
        } else {
          stringBuilder.append(line);
          stringBuilder.append("\r\n");
        }
      }

      // When no line held this param, the pair is appended, so a first save of 12=5 into an empty
      // file yields " 12 5\r\n".
      if(!written){
        stringBuilder.append(" ").append(param).append(" ");
        stringBuilder.append(value).append("\r\n");
      }

    } catch (IOException e) {
    }

    return stringBuilder.toString();
  }

}
