/*
 * Relays bytes written to its output stream through a SimplePipe to a reader loop, which delivers
 * them one at a time to the subclass. run is meant for its own thread and ends when the pipe
 * reports end of input; dispose closes the reading side to stop it. A read error reaches
 * showErrorDialog only while the proxy has not been disposed.
 */
package jp.drarelor.appdoit.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>パイプされたストリームに一時的に出力し、受信されたデータを処理するためのプロクシです。</p>
 */
public abstract class PipedStreamProxy implements Runnable {

    /** 破棄フラグです。*/
    private boolean disposed = false;
    /** 入力ストリームです。*/
    private InputStream pin;
    /** 出力ストリームです。*/
    private OutputStream pout;


    /**
     * <p>新規に作成します。</p>
     * 
     * @throws IOException 入出力で問題が発生した場合です。
     */
    public PipedStreamProxy() throws IOException {
        SimplePipe pipe = new SimplePipe();
        pin = pipe.getIn();
        pout = pipe.getOut();
    }

    /**
     * <p>出力ストリームを取得します。</p>
     * 
     * @return 出力ストリーム
     * @throws IOException 入出力で問題が発生した場合です。
     */
    public OutputStream getOutputStream() throws IOException {
        return pout;
    }

    /**
     * <p>このオブジェクトを破棄します。</p>
     * 
     * @throws IOException 入出力で問題が発生した場合です。
     */
    public synchronized void dispose() throws IOException {
        if (disposed) {
            return;
        }
        disposed = true;
        pin.close();
    }

    @Override
    public void run() {
        try {
            int ch = 0;
            while ((ch = pin.read()) != -1) {
                // The cast keeps the low eight bits, so a byte read as 200 arrives as -56.
                received((byte) ch);
            }
        }
        catch (IOException e) {
            showError(e);
        }
    }

    /**
     * <p>データを受け取ります。</p>
     * 
     * @param ch 1バイトのデータ
     * @throws IOException 入出力で問題が発生した場合です。
     */
    protected abstract void received(byte ch) throws IOException;

    /**
     * <p>エラーを表示します。</p>
     * 
     * @param t 例外
     */
    protected abstract void showErrorDialog(Throwable t);

    /**
     * <p>エラーを表示します。</p>
     * 
     * @param t 例外
     */
    private synchronized void showError(Throwable t) {
        // Sharing the lock with dispose means an error raised after disposal is not shown.
        if (disposed) {
            return;
        }
        showErrorDialog(t);
    }
}
