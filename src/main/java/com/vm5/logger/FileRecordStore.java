/*
 * Keeps a first-in, first-out queue of text records, one per line, in a single file under the
 * app's files directory. put appends one line. peek removes and returns the first line by copying
 * the remaining lines into a ".tmp" file and renaming it over the original. A fair lock serializes
 * put, peek and recreateRecordsFile. prepareRecordsFile creates the file when needed and discards
 * it whole once it grows past 5 MB. A record must not contain line breaks, because each line is
 * read back as its own record.
 */
package com.vm5.logger;

import android.content.Context;

import com.vm5.utils.AdLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.concurrent.locks.ReentrantLock;

public class FileRecordStore
{
  private static final String TAG = "FileRecordStore";

  public static final String DEFAULT_RECORDS_DIRECTORY = "adplay_record";

  public static final String ADPLAY_RECORDS_FILE_NAME = "records";

  public static final long MAX_RECORD_SIZE = 5 * 1024 * 1024; // 5MB

  /**
   * Reentrancy is required: put holds this lock while prepareRecordsFile may call
   * recreateRecordsFile, which takes the lock again. Fairness hands the lock to waiting threads in
   * arrival order.
   */
  private final ReentrantLock lock = new ReentrantLock(true); //fair lock

  private Context context;
  private String directoryPath;
  private File recordsFile;

  public FileRecordStore(Context ctx, String dir) throws IOException
  {
    context = ctx;

    if(dir == null)
    {
      dir = DEFAULT_RECORDS_DIRECTORY;
    }

    File directory = new File(context.getFilesDir(), dir);

    if(directory.exists())
    {
      if(directory.isDirectory())
      {
        directoryPath = directory.getAbsolutePath();
      }
      else
      {
        // not a directory; fall back to the files directory
        directoryPath = context.getFilesDir().getAbsolutePath();
      }
    }
    else
    {
      // The mkdirs result is ignored; if it fails, createNewFile in prepareRecordsFile throws
      // IOException out of the constructor.
      directory.mkdirs();
      directoryPath = directory.getAbsolutePath();
    }

    prepareRecordsFile();
  }

  private void prepareRecordsFile() throws IOException
  {
    //fast check. might updated by other thread
    if(recordsFile == null || recordsFile.exists() == false)
    {
      synchronized(this)
      {
        //again, with synchronized block to prevent access violation.
        if(recordsFile == null || recordsFile.exists() == false)
        {
          recordsFile = new File(directoryPath, ADPLAY_RECORDS_FILE_NAME);

          if(recordsFile.exists()
              || recordsFile.createNewFile())
          {
            //must keeps size within limit.
            if(recordsFile.length() > MAX_RECORD_SIZE)
            {
              AdLog.e(TAG, "Too many records: " + recordsFile.length());
              //if much large. drop the records and start a new file
              this.recreateRecordsFile();
            }
          }
        }
      }
    }

    return;
  }


  public boolean put(String record) throws IOException
  {
    boolean retVal = false;
    BufferedWriter writer = null;

    lock.lock();

    try
    {
      // openWriter first re-runs prepareRecordsFile, so a file deleted since construction is
      // recreated before appending.
      writer = this.openWriter(); // 레코드를 Append 모드로 데이터를 넣기 위해 BufferedWriter로 전환한다.

      if(writer != null) // Writer가 생성되었을 때
      {
        writer.write(record);
        // Writes the platform line separator; readLine in peek accepts any common terminator.
        writer.newLine();
        writer.flush();

        retVal = true; // 기록 성공
      }
    }
    finally
    {
      if(writer != null)
      {
        writer.close();
      }

      lock.unlock();
    }

    // Returns false only if openWriter gave null. I/O errors propagate instead, after the writer
    // is closed and the lock released.
    return retVal; // 실패할 만한 일도 없겠지만 결과 여부를 전달할 수 있도록 한다.
  }

  /**
   * 첫번째 기록의 값을 피크한다. 기록이 있을 경우 기록을 삭제한다.
   */
  public String peek() throws IOException
  {
    String retVal = null;

    lock.lock();

    BufferedReader originReader = null;
    File tempFile = null;
    PrintWriter bodyWriter = null;

    try
    {
      // Returns null and leaves the file untouched when it is missing or empty.
      if(recordsFile != null && recordsFile.exists())
      {
        if(recordsFile.length() > 0)
        {
          tempFile = new File(directoryPath, ADPLAY_RECORDS_FILE_NAME + ".tmp");

          if(tempFile.exists())
          {
            // Removes a leftover from an earlier interrupted peek; the FileWriter below creates
            // the file anew.
            if(tempFile.delete() == false)
            {
              throw new IOException("Failed to delete previous temp file");
            }
          }
          else
          {
            tempFile.createNewFile();
          }

          originReader = new BufferedReader(new FileReader(recordsFile));
          bodyWriter = new PrintWriter(new FileWriter(tempFile, true));

          String line;

          // For the lines "a", "b", "c", this returns "a" and the temp file receives "b" and "c".
          while((line = originReader.readLine()) != null)
          {
            if(retVal == null)
            {
              retVal = line;
            }
            else
            {
              bodyWriter.println(line);
              bodyWriter.flush();
            }
          }
        }
      }

    }
    finally
    {
      if(bodyWriter != null)
      {
        bodyWriter.close();
      }

      if(originReader != null)
      {
        try
        {
          originReader.close();
        }
        catch(IOException e)
        {
        }
      }

      if(tempFile != null)
      {
        // Runs after both streams are closed so the rename sees the finished temp file. A failure
        // is only logged, and retVal is still returned.
        if(recordsFile.delete() == false || tempFile.renameTo(recordsFile) == false)
        {
          AdLog.e(TAG, "Failed to delete read records and persist unread records");
        }
      }

      lock.unlock();
    }

    return retVal;
  }

  private BufferedWriter openWriter() throws IOException
  {
    this.prepareRecordsFile();

    FileOutputStream fos = new FileOutputStream(recordsFile, true);
    return new BufferedWriter(new OutputStreamWriter(fos));
  }

  /**
   * Empties the store by deleting and recreating the file. If creation fails, recordsFile becomes
   * null, and the next prepareRecordsFile resolves it again.
   */
  private File recreateRecordsFile() throws IOException
  {
    lock.lock();

    try
    {
      recordsFile.delete();
      recordsFile = new File(directoryPath, ADPLAY_RECORDS_FILE_NAME);

      if(recordsFile.exists() == false)
      {
        if(recordsFile.createNewFile() == false)
        {
          recordsFile = null;
        }
      }
    }
    finally
    {
      lock.unlock();
    }

    return recordsFile;
  }
}
