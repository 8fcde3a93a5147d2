/*
 * Streams one folder's listing from the device on a background thread and serves it to a PageList
 * in fixed-size pages. DirAgent calls onReadWdFileItem for each entry, and files are counted and
 * buffered. Each full page is written as a text file in the cache directory, after which
 * mOverPageIndex advances and waiting readers are woken. getList blocks until the requested page
 * is written or the reader thread ends, then returns the in-memory first page or parses the page
 * file. The caller starts readFileListThread and should call setPageList first, because size
 * changes are dropped while no page list is set.
 */
package com.selrovik.common.core.filesystem;

import android.text.TextUtils;

import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.device.DirAgent;
import com.selrovik.common.base.orion.model.WdFile;
import com.selrovik.common.utils.ArrayReleasableList;
import com.selrovik.common.utils.FileUtils;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.PageList;
import com.selrovik.common.utils.ReleasableList;
import com.selrovik.common.utils.StringUtils;
import com.selrovik.common.utils.http.DefaultWdHttpClient;
import com.selrovik.common.utils.http.WdHttpClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class WdFileXmlPageListProxy implements PageList.PageListProxy<WdFile>, DirAgent.OnReadWdFileItemListener {
    protected static final String tag = Log.getTag(WdFileXmlPageListProxy.class);

    /**
     * Field separator in page files: a single backslash character.
     */
    private static final String SPLITER = "\\";

    private final String mFullPath;
    private final int mPageSize;

    private final WdFileSystem mFileSystem;
    private File mCacheDir;
    private String mCacheFileName;
    private ReleasableList<WdFile> mWdFiles;
    private final OnReadPageListItemListener listener;

    public static final int CONNECT_TIMEOUT = 90000;

    public static final int SOCKET_TIMEOUT = 90000;

    public interface OnReadPageListItemListener {
        void onReadWdFileItem(WdFile item);
    }

    public WdFileXmlPageListProxy(WdFileSystem fileSystem, String fullPath, File cacheDir,
            String cacheFileName, int pageSize, OnReadPageListItemListener l) {
        listener = l;
        mFileSystem = fileSystem;
        mFullPath = fullPath;
        mCacheDir = cacheDir;
        mCacheFileName = cacheFileName;
        mPageSize = pageSize;
        FileUtils.deleteFileOnFolder(cacheDir, cacheFileName);
        mWdFiles = new ArrayReleasableList<WdFile>(mFullPath);
        // The thread is created but not started here. Until it runs, isAlive is false, so getList
        // does not wait.
        readFileListThread = new Thread(mReadFileListTask);
    }

    public final Thread readFileListThread;

    private volatile PageList<?> mPageList;

    /**
     * Set when the read task ends, whether it succeeded or failed.
     */
    private volatile AtomicBoolean loaded = new AtomicBoolean(false);

    /**
     * Index under which the next page file will be written; advanced by writeToFile.
     */
    private volatile int mCurrentPageIndex = 0;

    /**
     * Index of the last page file written; -1 until the first one.
     */
    private volatile int mOverPageIndex = -1;

    /**
     * Number of non-folder entries seen so far; folders are never counted.
     */
    private volatile int mCount = 0;

    private Runnable mReadFileListTask = new Runnable() {

        @Override
        public void run() {
            WdHttpClient httpClient = new DefaultWdHttpClient(CONNECT_TIMEOUT, SOCKET_TIMEOUT);
            try {
                DirAgent.readFileListItemsWithXml(httpClient, mFileSystem.mDevice, mFileSystem.mDeviceWanlanState.isLan(),
                        mFullPath, WdFileXmlPageListProxy.this);
                // After the stream ends, a partial last page is flushed only if more than one page
                // was seen. With page size 50 and 120 files, pages 0 and 1 are written during
                // reading, page 2 gets the last 20 files here, and size 120 is reported. With 30
                // files nothing is written and page 0 stays in mWdFiles.
                if (mWdFiles != null && mCount > mPageSize && mWdFiles.size() > 0) {
                    writeToFile(mWdFiles);
                    mWdFiles.clear();
                    mWdFiles = null;
                    fireSizeChanged(mCount);
                }

            } catch (OrionException e) {
                Log.e(tag, "WdFileXmlPageListProxy", e);
            } catch (IOException e) {
                Log.e(tag, "WdFileXmlPageListProxy", e);
            } finally {
                loaded.set(true);
            }
        }
    };

    @Override
    public void onReadWdFileItem(WdFile wdFile) {
        if (wdFile == null) {
            return;
        }
        try {
            if (!wdFile.isFolder) {
                mWdFiles.add(wdFile);
                int count;
                synchronized (this) {
                    count = ++mCount;
                }
                // each full page is flushed to its own cache file
                if (count % mPageSize == 0) {
                    writeToFile(mWdFiles);
                    // After the write, mOverPageIndex is the page just written. With page size 50,
                    // count 100 writes page 1 and reports (1 + 1) * 50 = 100.
                    fireSizeChanged((mOverPageIndex + 1) * mPageSize);
                    mWdFiles.clear();
                }
            } else {
                // A folder entry settles the buffered files. Above one page, the rest is written
                // as the last page and the buffer dropped. At exactly one page, the buffer was
                // already written, so it is dropped. Below one page, the count is reported and the
                // buffer kept as page 0.
                Log.d(tag, "dir < mCount=" + mCount);
                if (mCount > mPageSize) {
                    if (mWdFiles != null) {
                        writeToFile(mWdFiles);
                        mWdFiles.clear();
                        mWdFiles = null;
                        fireSizeChanged(mCount);
                    }
                } else if (mCount == mPageSize) {
                    mWdFiles = null;
                } else {
                    fireSizeChanged(mCount);
                }
            }
            // The outer listener receives folders as well as files.
            if (listener != null) {
                listener.onReadWdFileItem(wdFile);
            }
        } catch (IOException e) {
            Log.e(tag, "onReadWdFileItem", e);
        }
    }

    private void fireSizeChanged(int size) {
        if (mPageList != null) {
            mPageList.notificationSizeChange(size);
        }
    }

    private String getFileName(int index) {
        // Page n of cache name list is stored as list-n.txt.
        return mCacheFileName + "-" + index + ".txt";
    }

    private void writeToFile(List<WdFile> wdFiles) throws IOException {
        int currentPageIndex;
        synchronized (this) {
            currentPageIndex = mCurrentPageIndex;
        }

        Writer writer = null;
        try {
            File file = new File(mCacheDir, getFileName(currentPageIndex));
            writer = new BufferedWriter(new FileWriter(file));
            // One line per entry: fullPath, name, isFolder, modifiedDate and size, joined by
            // SPLITER in that order, which getList reads back by position.
            for (WdFile wdFile : wdFiles) {
                writer.write(wdFile.fullPath);
                writer.write(SPLITER);
                writer.write(wdFile.name);
                writer.write(SPLITER);
                writer.write(wdFile.isFolder + "");
                writer.write(SPLITER);
                writer.write(wdFile.modifiedDate + "");
                writer.write(SPLITER);
                writer.write(wdFile.size + "");
                writer.write("\n");
            }
        } finally {
            if (writer != null) {
                writer.close();
            }
            // Runs even when writing fails, so the page index still advances and getList waiters
            // are woken instead of blocking.
            synchronized (this) {
                mOverPageIndex = mCurrentPageIndex++;
                notifyAll();
            }
        }
    }

    @Override
    public int getPageSize() {
        return mPageSize;
    }

    @Override
    public ReleasableList<WdFile> getList(int pageNumber) throws OrionException {
        ReleasableList<WdFile> list;
        synchronized (this) {
            // Waits for writeToFile's notifyAll until the page is written, and stops waiting once
            // the reader thread has ended. An interrupt returns null.
            while (pageNumber > mOverPageIndex && readFileListThread.isAlive()) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
            Log.format(tag, "<< pageNumber: %d;  mOverPageIndex: %d; running: %b", pageNumber, mOverPageIndex,
                    readFileListThread.isAlive());
            // Page 0 is accepted before any page file exists, since a listing shorter than one
            // page stays in memory.
            if (pageNumber > mOverPageIndex && pageNumber != 0) {
                throw new IllegalArgumentException("pageNumber[" + pageNumber + "] > mOverPageIndex[" + mOverPageIndex
                        + "]");
            }
        }

        // the first page is still kept in memory while it is not full
        if (pageNumber == 0 && mCount < mPageSize && mWdFiles != null) {
            list = mWdFiles;
            return list;
        }

        File file = new File(mCacheDir, getFileName(pageNumber));
        // A missing page file yields an empty list, not an error.
        if (!file.exists()) {
            Log.format(tag, ">> pageNumber: %d;  mOverPageIndex: %d; running: %b", pageNumber, mOverPageIndex,
                    readFileListThread.isAlive());
            Log.d(tag, file.getAbsolutePath() + " is NOT EXIST!");
            return new ArrayReleasableList<WdFile>(mFullPath);
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            list = new ArrayReleasableList<WdFile>(mFullPath);
            while ((line = reader.readLine()) != null) {
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                final String[] fileds = StringUtils.split(line, SPLITER);
                if (fileds == null || fileds.length < 5) {
                    Log.w(tag, "ERROR data: " + line);
                }
                int i = 0;
                WdFile wdFile = new WdFile();
                wdFile.fullPath = fileds[i++];
                wdFile.name = fileds[i++];
                // A bad number is logged; that field and the ones after it keep the values new
                // WdFile gave them.
                try {
                    wdFile.isFolder = Boolean.parseBoolean(fileds[i++]);
                    wdFile.modifiedDate = Long.parseLong(fileds[i++]);
                    wdFile.size = Long.parseLong(fileds[i++]);
                } catch (NumberFormatException e) {
                    Log.e(tag, line + "\n" + e.getMessage(), e);
                }

                // Entries read back from page files go to the listener again, as during streaming.
                if (listener != null) {
                    listener.onReadWdFileItem(wdFile);
                }
                list.add(wdFile);
            }
        } catch (IOException e1) {
            // Read failures reach the caller wrapped in OrionException.
            throw new OrionException(e1);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(tag, e.getMessage(), e);
                }
            }
        }
        return list;
    }

    @Override
    public synchronized void setPageList(PageList<WdFile> pageList) {
        mPageList = pageList;
    }

    @Override
    public synchronized int size() {
        // Counts files only and grows while reading continues.
        return mCount;
    }

    @Override
    public synchronized boolean isLoaded() {
        return loaded.get();
    }
}
