/*
 * Renders a map file supplied as a stream into a fitted image with a white border. The constructor
 * queues image renderer and font setup on the event dispatch thread. The public createThumbnail
 * copies the stream to a temporary file, raises the requested size to at least 1000 on each side,
 * and passes both to the private overload. A finally block then releases the embedded resource
 * pool and deletes the file. The overload loads the map, measures the bounds of all its objects,
 * scales them to fit the size, and paints them inside a margin.
 */
package jp.drarelor.beitel.app.inkpod;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;

import jp.drarelor.inkpod.DefaultMapEditorConfiguration;
import jp.drarelor.inkpod.MapFileIO;
import jp.drarelor.inkpod.model.FileResource;
import jp.drarelor.inkpod.model.MapPoint;
import jp.drarelor.inkpod.model.map.GroupObject;
import jp.drarelor.inkpod.model.map.MapModel;
import jp.drarelor.inkpod.model.map.MapObjectUtils;
import jp.drarelor.inkpod.model.map.PrintMapModel;
import jp.drarelor.inkpod.model.resource.EmbeddedResourceEntityPool;
import jp.drarelor.inkpod.renderer.FontMapper;
import jp.drarelor.inkpod.renderer.ImageRendererFactorySet;
import jp.drarelor.inkpod.shape.BasicObjectShapeTypeTable;
import jp.drarelor.inkpod.shape.DefaultObjectShapeTypeTable;
import jp.drarelor.inkpod.shape.ObjectShapeType;
import jp.drarelor.inkpod.shape.ObjectShapeTypeFinder;
import jp.drarelor.inkpod.shape.ObjectShapeTypeTable;
import jp.drarelor.treeeditor.TreeNodeDataManager;
import jp.drarelor.treeeditor.js.JSWindow;

import org.xml.sax.SAXException;

/**
 * サムネイル描画クラスです。
 */
public class ThumbnailRenderer {
    /**
     * 描画関係の初期化をイベントディスパッチスレッド上で行うRunnableです。
     */
    private class Initializer implements Runnable {

        /**
         * 画像レンダラとフォントの初期化を行います。
         */
        public void run() {
            // invokeLater returns without waiting, so this runs on the event dispatch thread some
            // time after construction.
            ImageRendererFactorySet.init();
            FontMapper.init();
        }
    }


    /**
     * サムネイル画像の余白です。
     */
    public static final int MARGIN = 16;

    
    /**
     * サムネイル描画クラスです。
     */
    public ThumbnailRenderer() {
        SwingUtilities.invokeLater(new Initializer());
    }

    /**
     * サムネイル画像を作成します。
     * @param filename ファイル名
     * @param in ファイルストリーム
     * @param prefSize サムネイル画像の優先サイズ
     * @return 作成されたサムネイル画像
     * @throws java.io.IOException I/O関係のエラー
     * @throws org.xml.sax.SAXException ファイルのパースエラーが発生した場合
     * @throws javax.xml.parsers.ParserConfigurationException 設定エラーが発生した場合
     */
    public BufferedImage createThumbnail(final JSWindow window, final String filename, final InputStream in, final Dimension prefSize)
            throws IOException, SAXException, ParserConfigurationException {
        // Any null argument fails here, before the resource pool is set up or a temporary file is
        // created.
        if ((filename == null) || (in == null) || (prefSize == null)) {
            throw new IllegalArgumentException();
        }
        File tempFile = null;
        try {
            // The pool is rooted at the system temporary directory, and every init here is paired
            // with the dispose in the finally block.
            EmbeddedResourceEntityPool.init(new File(System.getProperty("java.io.tmpdir")));
            // The stream is copied to disk because loading reads from a File resource;
            // deleteOnExit covers the case where the explicit delete below does not remove the
            // file.
            tempFile = File.createTempFile("inkpod", ".zmp");
            tempFile.deleteOnExit();
            final OutputStream out = new FileOutputStream(tempFile);
            try {
                TreeNodeDataManager.copy(in, out);
            } finally {
                // Closing in finally releases the file handle even when the copy fails, before the
                // file is read back.
                TreeNodeDataManager.close(out);
            }
            // Each side is at least 1000, so a preferred size of 200x150 becomes 1000x1000 and
            // 1200x800 becomes 1200x1000.
            final Dimension size = new Dimension(
                    Math.max(prefSize.width, 1000),
                    Math.max(prefSize.height, 1000));
            return createThumbnail(window, size.width, size.height, tempFile);
        } finally {
            // This runs on both success and failure, so the pool and the temporary file do not
            // outlive the call.
            EmbeddedResourceEntityPool.dispose();
            if (tempFile != null) {
                tempFile.delete();
            }
        }
    }

    /**
     * サムネイル画像を作成します。
     * @param window ウィンドウ
     * @param fileWidth 描画領域の幅
     * @param fileHeight 描画領域の高さ
     * @param file サムネイルを作成するファイル
     * @return 作成されたサムネイル画像
     * @throws java.io.IOException I/O関係のエラー
     * @throws org.xml.sax.SAXException ファイルのパースエラーが発生した場合
     * @throws javax.xml.parsers.ParserConfigurationException 設定エラーが発生した場合
     */
    private BufferedImage createThumbnail(final JSWindow window, final int fileWidth, final int fileHeight, final File file)
            throws IOException, SAXException, ParserConfigurationException {
        // The table starts from the basic shape types and then adds every type found through this
        // class's loader.
        final DefaultObjectShapeTypeTable shapeTypeTable =
            new DefaultObjectShapeTypeTable(new BasicObjectShapeTypeTable());
        for (final ObjectShapeType<?> type : ObjectShapeTypeFinder.find(getClass().getClassLoader())) {
            shapeTypeTable.addObjectShape(type);
        }
        
        // The anonymous subclass makes loading use the table built above in place of the default
        // one.
        final DefaultMapEditorConfiguration configuration = new DefaultMapEditorConfiguration() {
            @Override
            public ObjectShapeTypeTable getObjectShapeTypeTable() {
                return shapeTypeTable;
            }
        };
        final MapFileIO fileio = new MapFileIO(configuration);
        final MapModel model = fileio.load(new FileResource(file));
        final PrintMapModel printModel = new PrintMapModel(model);
        
        // ファイル全体の領域サイズを計算し、その倍率を求める
        final GroupObject groupObject = new GroupObject(true);
        // Putting all top-level objects into one group lets a single renderer measure the whole
        // map.
        groupObject.setGroupList(model.getObjectList());
        // サイズ取得のためレンダラにダミーGraphicsを渡してreshapeさせる
        final BufferedImage dummyImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        final Graphics tempg = dummyImage.createGraphics();
        // reshape is called before getRenderingBounds so the bounds reflect the laid-out shapes;
        // the 1x1 image exists only to supply a Graphics.
        groupObject.getShape().getObjectRenderer().reshape(tempg, printModel.getRenderingContext());
        final Rectangle bounds = groupObject.getShape().getObjectRenderer()
            .getRenderingBounds(tempg, printModel.getRenderingContext());
        tempg.dispose();
        
        // The print model draws a copy of the object list, not the objects that were grouped for
        // measuring.
        printModel.setObjectList(MapObjectUtils.copy(model.getObjectList(), true));
        final double xscale = fileWidth / (double)bounds.width;
        final double yscale = fileHeight / (double)bounds.height;
        // Taking the smaller factor keeps the aspect ratio: bounds of 2000x500 in a 1000x1000 area
        // give 0.5 and 2.0, so the scale is 0.5.
        final double scale = Math.min(xscale, yscale);
        printModel.setScale(scale);
        // Setting the bounds origin as the left-top point draws the map's top-left corner at the
        // origin before the margin shift.
        printModel.setLeftTopMapPoint(new MapPoint(bounds.x, bounds.y));
        
        // 表示領域のサイズを算出する
        // 余白はファイルに対して上下左右それぞれ16ピクセル
        int width = (int)Math.ceil(bounds.width * scale);
        int height = (int)Math.ceil(bounds.height * scale);
        // Continuing the example, 1000x250 grows to 1032x282 with 16 pixels on each side.
        width += MARGIN * 2;
        height += MARGIN * 2;
        // The RGB image has no alpha, so the white fill below provides the background.
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = (Graphics2D)image.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        // Shifting by MARGIN places the drawing inside the border that was added to the image
        // size.
        g.setTransform(AffineTransform.getTranslateInstance(MARGIN, MARGIN));
        printModel.print(g);
        g.dispose();
        return image;
    }

}
