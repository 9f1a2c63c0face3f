/*
 * Read-only text pane that shows script standard output in black and standard error in red.
 * getOutputStream lazily creates, per stream, a Proxy running on its own thread. Each byte that
 * proxy receives goes through appendBuffer into a shared Buffer and queues a flush on the Swing
 * event thread. The Buffer keeps consecutive bytes of one stream together in fragments, and a
 * flush inserts only complete lines, ending in \n or \r, so partial lines wait for their
 * terminator. Subclasses supply how an error from a proxy thread is shown.
 */
package jp.drarelor.appdoit.ui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import jp.drarelor.appdoit.io.PipedStreamProxy;

/**
 * スクリプト実行中の標準出力と標準エラー出力を表示するためのテキストエリア。
 *
 */
public abstract class ConsoleTextArea extends JTextPane implements ActionListener, Runnable {

    private static final long serialVersionUID = 1L;

    public static enum Stream {
        STDOUT, STDERR
    }

    /**
     * Shows the caret and selection only while the pane has focus. Re-applying on every caret move
     * keeps that state after insert moves the caret.
     */
    private class CaretManager implements FocusListener, CaretListener {

        private boolean focus = false ;

        public CaretManager() {
        }

        public void caretUpdate(CaretEvent e) {
            update() ;
        }

        public void focusGained(FocusEvent e) {
            focus = true ;
            update() ;
        }

        public void focusLost(FocusEvent e) {
            focus = false ;
            update() ;
        }

        private void update() {
            Caret caret = ConsoleTextArea.this.getCaret() ;
            caret.setVisible(focus) ;
            caret.setSelectionVisible(focus) ;
        }

    }

    /**
     * Pending output not yet inserted. Entries are in arrival order, and a new Fragment starts
     * each time the writing stream changes.
     */
    private class Buffer {

        /**
         * Bytes from one uninterrupted run of a single stream, waiting to be split into lines.
         */
        private class Fragment {

            private Stream type ;
            private ByteArrayOutputStream buf ;

            public Fragment(Stream type) {
                if(type == null) {
                    throw new IllegalArgumentException() ;
                }
                this.type = type ;
                buf = new ByteArrayOutputStream() ;
            }

            /**
             * Inserts each complete line and keeps the remainder. For "ab\ncd", "ab\n" is
             * inserted, "cd" stays, and the result is false. "\r\n" is inserted as two pieces,
             * since each terminator ends a piece. True means the fragment is fully empty.
             */
            public synchronized boolean flush() {
                while(buf.size() > 0) {
                    byte[] data = buf.toByteArray() ;

                    Integer pos = null ;
                    for(int i = 0 ; i < data.length ; ++ i) {
                        if(data[i] == '\n' || data[i] == '\r') {
                            pos = i ;
                            break ;
                        }
                    }
                    if(pos == null) {
                        return false ;
                    }

                    // Bytes are decoded with the platform default charset. Whole lines are decoded
                    // at once, so multi-byte characters inside a line stay intact.
                    ConsoleTextArea.this.insert(type, new String(data, 0, pos + 1)) ;

                    // Rewrites the buffer with only the bytes after the terminator, then loops to
                    // look for the next line.
                    buf.reset() ;
                    buf.write(data, pos + 1, data.length - (pos + 1)) ;
                }
                return true ;
            }

            public synchronized void append(byte ch) {
                buf.write(ch) ;
            }

            /**
             * Moves the unterminated tail to the front of the same stream's next fragment, so the
             * line keeps its bytes in order. Returns false when no such fragment follows.
             */
            public synchronized boolean handOn(List<Fragment> later) {
                for(Fragment next : later) {
                    if(next.type == type) {
                        byte[] rest = next.buf.toByteArray() ;
                        next.buf.reset() ;
                        // Tail goes first, then the next fragment's earlier content. "cd" handed
                        // to a fragment holding "e\n" gives "cde\n".
                        next.buf.write(buf.toByteArray(), 0, buf.size()) ;
                        next.buf.write(rest, 0, rest.length) ;
                        return true ;
                    }
                }
                return false ;
            }

        }

        /**
         * Ordered fragments. Only the last one receives new bytes, so bytes of one stream keep
         * their order.
         */
        private List<Fragment> fragments = new ArrayList<Fragment>() ;

        public Buffer() {
        }

        /**
         * Appends to the last fragment when it belongs to the same stream, otherwise opens a new
         * one. Interleaved writes such as out, err, out therefore make three fragments.
         */
        public void append(Stream type, byte ch) {
            if(type == null) {
                throw new IllegalArgumentException() ;
            }
            Fragment target = null ;
            if(fragments.size() > 0) {
                Fragment last = fragments.get(fragments.size() - 1) ;
                if(last.type == type) {
                    target = last ;
                }
            }
            if(target == null) {
                target = new Fragment(type) ;
                fragments.add(target) ;
            }
            target.append(ch) ;
        }

        /**
         * Returns true only when every fragment emptied. Fragments are flushed independently, so a
         * complete line in a later fragment is inserted even while an earlier fragment still holds
         * an unterminated line of another stream.
         */
        public boolean flush() {
            boolean result = true ;
            ArrayList<Fragment> removing = new ArrayList<Fragment>() ;
            for(int i = 0 ; i < fragments.size() ; ++ i) {
                Fragment fragment = fragments.get(i) ;
                // A fragment leaves the list if it emptied, or if its unterminated tail moved into
                // a later fragment of the same stream. Otherwise it stays and the whole flush
                // reports false.
                if(fragment.flush() || fragment.handOn(fragments.subList(i + 1, fragments.size()))) {
                    removing.add(fragment) ;
                } else {
                    result = false ;
                }
            }
            // Removal happens after the loop, so the indexes and subList views used inside it stay
            // valid.
            for(Fragment remove : removing) {
                fragments.remove(remove) ;
            }
            return result ;
        }

    }

    /**
     * Per-stream piped proxy. Every byte it receives is tagged with this stream, and its errors
     * are forwarded to the pane's dialog hook.
     */
    private class Proxy extends PipedStreamProxy {

        private Stream type ;

        public Proxy(Stream type) throws IOException {
            if(type == null) {
                throw new IllegalArgumentException() ;
            }
            this.type = type ;
        }

        @Override
        protected void received(byte ch) throws IOException {
            ConsoleTextArea.this.appendBuffer(type, ch) ;
        }

        @Override
        protected void showErrorDialog(Throwable th) {
            ConsoleTextArea.this.showDialogOnEventDispatchThread(th) ;
        }

    }

    /**
     * Hook for showing an error raised on a proxy thread, named for showing it on the event
     * thread.
     */
    protected abstract void showDialogOnEventDispatchThread(Throwable th) ;

    private Map<Stream, AttributeSet> attrs = new HashMap<Stream, AttributeSet>() ;

    /**
     * Null when nothing is pending. It is recreated by the next appendBuffer and cleared only when
     * a flush empties every fragment.
     */
    private Buffer currentBuffer = null ;

    /**
     * At most one proxy per stream. Entries are created by getOutputStream and cleared by dispose.
     */
    private Map<Stream, Proxy> proxies = new HashMap<Stream, Proxy>() ;

    public ConsoleTextArea() {
        super() ;
        setEditable(false) ;

        SimpleAttributeSet attr ;

        attr = new SimpleAttributeSet() ;
        StyleConstants.setForeground(attr, Color.black) ;
        attrs.put(Stream.STDOUT, attr) ;

        attr = new SimpleAttributeSet() ;
        StyleConstants.setForeground(attr, Color.red) ;
        attrs.put(Stream.STDERR, attr) ;

        DefaultCaret caret = (DefaultCaret) getCaret() ;
        // ALWAYS_UPDATE makes the caret follow document changes even when they are not made on the
        // event thread.
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE) ;

        CaretManager caretManager = new CaretManager() ;
        addFocusListener(caretManager) ;
        addCaretListener(caretManager) ;
    }

    /**
     * Disposes every proxy and forgets them, so a later getOutputStream starts new proxies and
     * threads.
     */
    public void dispose() throws IOException {
        for(Proxy proxy : proxies.values()) {
            proxy.dispose() ;
        }
        proxies.clear() ;
    }

    /**
     * Repeated calls for the same stream return the existing proxy's stream. The first call also
     * starts the thread that reads from it.
     */
    public OutputStream getOutputStream(Stream type) throws IOException {
        if(type == null) {
            throw new IllegalArgumentException() ;
        }
        Proxy proxy = proxies.get(type) ;
        if(proxy != null) {
            return proxy.getOutputStream() ;
        }

        proxy = new Proxy(type) ;
        Thread th = new Thread(proxy) ;
        th.start() ;
        proxies.put(type, proxy) ;
        return proxy.getOutputStream() ;
    }

    public void insert(Stream type, String message) {
        if(type == null || message == null) {
            throw new IllegalArgumentException() ;
        }
        Document doc = super.getDocument() ;
        try {
            doc.insertString(doc.getLength(), message, getAttributes(type)) ;
            // Moving the caret to the new end, under ALWAYS_UPDATE, scrolls the view to the latest
            // output.
            setCaretPosition(doc.getLength()) ;
        } catch(BadLocationException e) {
            e.printStackTrace() ;
        }
    }

    public void setTail() {
        Document doc = super.getDocument() ;
        setCaretPosition(doc.getLength()) ;
    }

    private AttributeSet getAttributes(Stream type) {
        if(type == null) {
            throw new IllegalArgumentException() ;
        }
        return attrs.get(type) ;
    }

    /**
     * Runs on the proxy threads, synchronized on the pane together with flushBuffer so the Buffer
     * is never flushed mid-append.
     */
    private synchronized void appendBuffer(Stream type, byte ch) {
        if(type == null) {
            throw new IllegalArgumentException() ;
        }
        if(currentBuffer == null) {
            currentBuffer = new Buffer() ;
        }
        currentBuffer.append(type, ch) ;
        // Each byte queues one run() on the event thread. Those runs flush whatever has arrived
        // and do nothing once currentBuffer is null.
        SwingUtilities.invokeLater(this) ;
    }

    private synchronized void flushBuffer() {
        if(currentBuffer == null) {
            return ;
        }
        // Keeps the Buffer while any line is still unterminated. That partial text is shown only
        // after a later flush finds its terminator.
        if(currentBuffer.flush()) {
            currentBuffer = null ;
        }
    }

    /**
     * Lets any ActionEvent source it is registered with also trigger a flush.
     */
    public void actionPerformed(ActionEvent event) {
        if(event == null) {
            throw new IllegalArgumentException() ;
        }
        flushBuffer() ;
    }

    /**
     * Invoked on the event thread through invokeLater from appendBuffer, so document inserts
     * happen there.
     */
    public void run() {
        flushBuffer() ;
    }

}
