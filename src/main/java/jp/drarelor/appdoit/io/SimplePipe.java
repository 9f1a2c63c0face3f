/*
 * Connects an OutputStream to an InputStream through a bounded queue of bytes shared by both.
 * Writes block while the queue is full and reads block while it is empty. Closing the input marks
 * it as ended and interrupts a thread waiting in read, which then returns -1.
 */
package jp.drarelor.appdoit.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * <p>入出力ストリームを一時的にパイプします。</p>
 */
public class SimplePipe {

    /** キューです。*/
    private BlockingQueue<Byte> queue;
    /** 入力ストリームです。*/
    private InputStreamImpl in;
    /** 出力ストリームです。*/
    private OutputStreamImpl out;


    /**
     * <p>新規に定義します。</p>
     */
    public SimplePipe() {
        // The capacity is one million bytes; a writer blocks once that many bytes are waiting
        // unread.
        queue = new ArrayBlockingQueue<Byte>(1000000);
        in = new InputStreamImpl();
        out = new OutputStreamImpl();
    }

    /**
     * <p>入力ストリームを取得します。</p>
     * 
     * @return 入力ストリーム
     */
    public InputStream getIn() {
        return in;
    }

    /**
     * <p>出力ストリームを取得します。</p>
     * 
     * @return 出力ストリーム
     */
    public OutputStream getOut() {
        return out;
    }


    /**
     * <p>入力ストリームの実装です。</p>
     */
    private class InputStreamImpl extends InputStream {

        /** 終了状態です。*/
        private boolean eof = false;
        /** 呼び出しを行ったスレッドです。 */
        private Thread callerThread = null;


        @Override
        public void close() throws IOException {
            // The flag and interrupt are set under this object's lock, pairing with the
            // callerThread that read records under the same lock.
            super.close();
            synchronized (this) {
                eof = true;
                if (callerThread != null) {
                    callerThread.interrupt();
                }
            }
        }

        @Override
        public int read() throws IOException {
            synchronized (this) {
                // Checked under the same lock as close(), so a close cannot slip in between.
                if (eof) {
                    return -1;
                }
                // The reading thread is recorded so that close can interrupt it out of queue.take.
                callerThread = Thread.currentThread();
            }
            try {
                final Byte data = queue.take();
                // 0-255 の範囲で返す（0xFF が終端と誤認されないように）
                return data.byteValue() & 0xFF;
            }
            catch (InterruptedException e) {
                // An interrupt, whether from close or elsewhere, ends the stream for every later
                // read.
                eof = true;
                return -1;
            }
            finally {
                synchronized (this) {
                    callerThread = null;
                }
            }
        }
    }


    /**
     * <p>出力ストリームの実装です。</p>
     */
    private class OutputStreamImpl extends OutputStream {
        @Override
        public void write(int b) throws IOException {
            try {
                // The int is narrowed to its low eight bits, as OutputStream.write specifies.
                queue.put((byte) b);
            }
            catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }
}
