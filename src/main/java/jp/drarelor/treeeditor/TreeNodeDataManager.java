/*
 * Saves and loads tree documents as ZTE archives, and imports and exports plain text and
 * attachments. Saving encodes the tree and a copy of the style with XMLEncoder into root.xml and
 * style.xml entries, then moves a temp file over the target. Loading opens the archive and checks
 * each XML entry against allowed elements and classes before XMLDecoder reads it. It then copies
 * the tree's content into the caller's data store. Text import and export use one line per node,
 * and leading tabs give the depth. The stream helpers close quietly, and the copy helpers flush
 * without closing.
 */
package jp.drarelor.treeeditor;

import java.awt.image.RenderedImage;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import jp.drarelor.tarp.desktop.ui.TaskStatus;
import jp.drarelor.treeeditor.attachment.AttachedContent;
import jp.drarelor.treeeditor.config.DocumentStyle;
import jp.drarelor.treeeditor.image.ImageContent;
import jp.drarelor.treeeditor.userdocument.UserDocument;

/**
 * データ操作クラス
 */
public class TreeNodeDataManager {

	/**
	 * ルートノードファイル名
	 */
	public static final String ROOT_XML = "root.xml";
	/**
	 * スタイルファイル名
	 */
	public static final String STYLE_XML = "style.xml";
	/**
	 * ZTEファイル拡張子
	 */
	public static final String EXT_ZIP = ".zte";
	/**
	 * root.xmlとstyle.xmlに書かれてよいクラス. XMLEncoderが文書とスタイルに書くもののみ.
	 */
	private static final List<String> XML_CLASSES = Arrays.asList(XMLDecoder.class.getName(),
		TreeNode.class.getName(), Metadata.class.getName(), DocumentStyle.class.getName(),
		AttachedContent.class.getName(), ImageContent.class.getName(), UserDocument.class.getName());
	/**
	 * root.xmlとstyle.xmlに書かれてよい要素.
	 */
	private static final List<String> XML_ELEMENTS = Arrays.asList("java", "object", "void", "array", "null",
		"string", "boolean", "byte", "char", "short", "int", "long", "float", "double");

	/**
	 * ファイルがZIPファイルか？
	 * @param filename ファイル名
	 * @return TRUE:ZTEファイル FALSE:それ以外
	 */
	public static boolean isZip(String filename) {
		// A null name is treated as not being a ZTE file rather than as an error.
		if(filename == null) {
			return false;
		}

		// Lower-casing makes the test case-insensitive, so "Doc.ZTE" counts as a ZTE file.
		String lfilename = filename.toLowerCase();

		if(lfilename.endsWith(EXT_ZIP)) {
			return true;
		}

		return false;
	}

	/**
	 * ファイルが画像ファイルか？
	 * @param filename ファイル名
	 * @return TRUE:画像ファイル FALSE:それ以外
	 */
	public static boolean isImage(String filename) {
		if(filename == null) {
			return false;
		}

		String lfilename = filename.toLowerCase();

		// Only the extension is checked; the file's contents are never opened.
		if(lfilename.endsWith(".jpg") || lfilename.endsWith(".jpeg") || lfilename.endsWith(".png")
			|| lfilename.endsWith(".gif") || lfilename.endsWith(".bmp")) {
			return true;
		}

		return false;
	}

	/**
	 * 拡張子を置き換える
	 * @param filename ファイル名
	 * @param newext 拡張子（例：".jpg"）
	 * @return 拡張子置き換え後のファイル名
	 * @exception IllegalArgumentException 変改数が不正
	 */
	public static String replaceExt(String filename, String newext) {
		if(filename == null || newext == null) {
			throw new IllegalArgumentException();
		}

		// Only the last dot counts, so "a.b.txt" with ".jpg" gives "a.b.jpg". Because of pos > 0,
		// a name whose only dot is its first character, such as ".cfg", is kept whole and gives
		// ".cfg.jpg". A name with no dot just gets the extension appended.
		int pos = filename.lastIndexOf(".");
		if(pos > 0) {
			filename = filename.substring(0, pos);
		}
		return filename + newext;
	}

	/**
	 * ZTEファイルを保存する
	 * @param model モデル
	 * @param filename ZTEファイル名
	 * @param taskStatus ステータスログ出力
	 * @exception IOException 保存に失敗した場合
	 */
	public static void save(TreeEditorModel model, String filename, TaskStatus taskStatus) throws IOException {
		File targetFile = new File(filename);
		File tempFile = null;
		try {
			// The temp file is created in the target's own directory, so the move below stays
			// within one directory. The canonical path gives a parent even for a bare relative
			// name.
			tempFile = File.createTempFile("beitel", ".tmp", targetFile.getCanonicalFile().getParentFile());
			// The stream save closes the stream in its own finally block, so the temp file is
			// fully written and closed before the move.
			save(model, new BufferedOutputStream(new FileOutputStream(tempFile)), taskStatus);

			// 成功したのでテンポラリを目的のファイル名にリネームする（失敗すれば元のファイルが残る）
			Files.move(tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// Clearing the reference marks success, so the finally block does not delete the file
			// that now carries the target's name.
			tempFile = null; // 成功
		}
		finally {
			// エラーが発生したりすればテンポラリ削除
			if(tempFile != null) {
				// Reached when encoding or the move throws; the existing target has not been
				// touched, and the delete result is ignored.
				tempFile.delete();
				tempFile = null;
			}
		}
	}

	/**
	 * <p>ノードを読み込む</p>
	 * @param filename XMLファイル名
	 * @return ノード
	 * @exception IOException 読込に失敗した場合
	 */
	public static TreeNode loadNode(String filename) throws IOException {
		// The stream opened here is closed by loadNode(InputStream) in its finally block.
		return loadNode(new FileInputStream(filename));
	}

	/**
	 * <p>ZTEを読み込む</p>
	 * @param fileManager ファイル操作
	 * @param filename ZTEファイル名（エラーメッセージ用）
	 * @param dataStore データストア
	 * @param taskStatus ステータスログ出力
	 * @return モデル
	 * @exception IOException 読込に失敗した場合
	 */
	public static TreeEditorModel load(FileManager fileManager, String filename, DataStore dataStore, TaskStatus taskStatus) throws IOException {
		InputStream in = null;
		try {
			in = new FileInputStream(filename);
			return load(fileManager, filename, new BufferedInputStream(in), dataStore, taskStatus);
		}
		finally {
			// close ignores null, so this is harmless when opening the file threw.
			close(in);
			in = null;
		}
	}

	/**
	 * <p>ZTEを読み込む</p>
	 * @param fileManager ファイル操作
	 * @param filename ZTEファイル名（エラーメッセージ用）
	 * @param in ストリーム
	 * @param dataStore データストア
	 * @param taskStatus ステータスログ出力
	 * @return モデル
	 * @exception IOException 読込に失敗した場合
	 */
	public static TreeEditorModel load(FileManager fileManager, String filename, InputStream in, DataStore dataStore, TaskStatus taskStatus) throws IOException {
		// The file name only decorates the progress message; a null name leaves it out.
		String msgopt = "";
		if(filename != null) {
			msgopt = " " + filename;
		}

		// Four sub-tasks, one per phase below: open the archive, read root.xml, read style.xml,
		// copy the content.
		TaskStatus[] subStatus = taskStatus.beginSubTask("ZTEファイルを読み込んでいます..." + msgopt, 4);

		ZipInputDataStore sourceStore = null;
		try {
			subStatus[0].begin("ZTEファイルを読み込んでいます...", 1, true);
			sourceStore = new ZipInputDataStore(fileManager, in);
			subStatus[0].progress();
			subStatus[0].end();

			subStatus[1].begin(ROOT_XML + "を読み込んでいます...", 1, true);
			// root.xml is read unconditionally, unlike style.xml below.
			TreeNode node = loadNode(sourceStore.load(ROOT_XML));
			subStatus[1].progress();
			subStatus[1].end();

			subStatus[2].begin(STYLE_XML + "を読み込んでいます...", 1, true);
			DocumentStyle style = null;
			// An archive without style.xml still loads, using the default style.
			if(sourceStore.exists(STYLE_XML)) {
				style = loadStyle(sourceStore.load(STYLE_XML));
			}
			else {
				style = DocumentStyle.getDefault();
			}
			subStatus[2].progress();
			subStatus[2].end();

			// This phase reports progress per node, so its total is the node count of the decoded
			// tree.
			subStatus[3].begin("データを解析しています...", TreeNodeUtil.countNodes(node), false);
			// Both the archive store and the target dataStore are passed, so the model built below
			// uses dataStore, and the archive store can be disposed right after.
			TreeNode copied = node.copyNode(sourceStore, dataStore, subStatus[3]);
			subStatus[3].end();

			sourceStore.dispose();
			// Nulling after dispose stops the finally block from disposing a second time.
			sourceStore = null;

			return new TreeEditorModel(copied, style, dataStore);
		}
		finally {
			// 読み込みに失敗しても展開したファイルは消す
			if(sourceStore != null) {
				sourceStore.dispose();
			}
			// Ends the parent task opened by beginSubTask, on success and failure alike.
			taskStatus.end();
		}
	}

	/**
	 * <p>ZTEファイルを保存する</p>
	 * @param model モデル
	 * @param out 出力ストリーム
	 * @param taskStatus ステータスログ出力
	 * @exception IOException 保存に失敗した場合
	 */
	public static void save(TreeEditorModel model, OutputStream out, TaskStatus taskStatus) throws IOException {
		// The total is the four progress calls below plus the tree's node count, which is the
		// share left to importNode, since it receives the same taskStatus.
		taskStatus.begin("保存しています...", 4 + TreeNodeUtil.countNodes(model.getRootNode()), false);
		try {
			// Entries saved through this store go into out; its dispose is called below, after
			// both XML entries.
			ZipOutputDataStore dataStore = new ZipOutputDataStore(model.getDataStore(), out);

			// オリジナルを複製
			TreeNode rootNode = new TreeNode().importNode(model.getRootNode(), model.getDataStore(), dataStore, taskStatus);
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

			// Closing the encoder finishes the XML document in byteOut before its bytes are taken.
			XMLEncoder e = new XMLEncoder(byteOut);
			e.writeObject(rootNode);
			e.close();
			byteOut.flush();
			taskStatus.progress();
			dataStore.saveEntry(ROOT_XML, new ByteArrayInputStream(byteOut.toByteArray()));
			taskStatus.progress();

			// reset empties the buffer so that style.xml does not start with root.xml's bytes.
			byteOut.reset();
			e = new XMLEncoder(byteOut);
			// A fresh DocumentStyle receives a copy of the model's style and is the object that
			// gets encoded.
			DocumentStyle saveDocStyle = new DocumentStyle();
			DocumentStyle.copy(model.getStyle(), saveDocStyle);
			e.writeObject(saveDocStyle);
			e.close();
			byteOut.flush();
			taskStatus.progress();
			dataStore.saveEntry(STYLE_XML, new ByteArrayInputStream(byteOut.toByteArray()));
			// dispose comes after the last entry and before out is flushed and closed.
			dataStore.dispose();
			taskStatus.progress();

			out.flush();
		}
		finally {
			// ストリームは必ず閉じる
			close(out);
			// The caller's stream is always closed here, on failure too, so callers must not use
			// it afterwards.
			out = null;

			taskStatus.end();
		}
	}

	/**
	 * <p>XMLファイルからノードを読み込む</p>
	 * @param in 入力ストリーム（XMLファイル）
	 * @return ノード
	 * @exception IOException 読込に失敗した場合
	 */
	public static TreeNode loadNode(InputStream in) throws IOException {
		try {

			// checkXML reads the whole stream and rejects it before decoding if any element or
			// class falls outside the allowed lists.
			XMLDecoder d = new XMLDecoder(checkXML(in));
			Object obj = d.readObject();
			d.close();
			// The cast throws ClassCastException if the decoded object is not a TreeNode; the
			// stream is still closed in finally.
			return (TreeNode) obj;
		}
		finally {
			close(in);
			in = null;
		}
	}

	/**
	 * <p>ZTEファイルからスタイルを読み込む</p>
	 * @param fileManager ファイル操作
	 * @param file 入力ファイル（ZTEファイル）
	 * @return スタイル
	 * @exception IOException 読込に失敗した場合
	 */
	public static DocumentStyle loadStyleFromZip(FileManager fileManager, File file) throws IOException {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// Only the file stream is closed here; the inner call disposes its own archive store.
			return loadStyleFromZip(fileManager, new BufferedInputStream(in));
		}
		finally {
			if(in != null) {
				close(in);
				in = null;
			}
		}
	}

	/**
	 * <p>ZTEファイルからスタイルを読み込む</p>
	 * @param fileManager ファイル操作
	 * @param in 入力ストリーム（ZTEファイル）
	 * @return スタイル
	 * @exception IOException 読み込みに失敗した場合
	 */
	public static DocumentStyle loadStyleFromZip(FileManager fileManager, InputStream in) throws IOException {
		ZipInputDataStore sourceStore = null;
		try {

			sourceStore = new ZipInputDataStore(fileManager, in);
			// style.xml is loaded without the existence check that load makes, so this path has no
			// default-style fallback.
			return loadStyle(sourceStore.load(STYLE_XML));
		}
		finally {
			if(sourceStore != null) {
				sourceStore.dispose();
			}
			sourceStore = null;
		}
	}

	/**
	 * <p>XMLファイルからスタイルを読み込む</p>
	 * @param in 入力ストリーム（XMLファイル）
	 * @return スタイル
	 * @exception IOException 読込に失敗した場合
	 */
	public static DocumentStyle loadStyle(InputStream in) throws IOException {
		try {

			// Same check as for root.xml, with the same allowed lists.
			XMLDecoder d = new XMLDecoder(checkXML(in));
			Object obj = d.readObject();
			d.close();
			// The cast throws ClassCastException if the decoded object is not a DocumentStyle.
			return (DocumentStyle) obj;
		}
		finally {
			close(in);
			in = null;
		}
	}

	/**
	 * <p>XMLDecoderはファイルに書かれたクラスを作りメソッドを呼ぶので、渡す前に文書とスタイルの
	 * 要素とクラスだけからなることを確かめる</p>
	 * @param in 入力ストリーム（XMLファイル）
	 * @return 確かめた内容のストリーム
	 * @exception IOException 読込に失敗した場合、またはそれ以外の要素かクラスがある場合
	 */
	private static InputStream checkXML(InputStream in) throws IOException {
		// The whole input is buffered because it is parsed twice: once by SAX here, and again by
		// XMLDecoder on the returned copy.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		copy(in, bytes);
		try {
			// Only element starts are inspected; text content such as string values passes without
			// a check.
			SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(bytes.toByteArray()), new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					// Class names must match XML_CLASSES exactly. XMLDecoder is in that list
					// because XMLEncoder names it in the root java element.
					String className = attributes.getValue("class");
					String method = attributes.getValue("method");
					// Any of these rejects the whole document: an element outside XML_ELEMENTS,
					// any field attribute, a class attribute outside XML_CLASSES, or a method
					// other than put. For example, an object element with class java.util.HashMap
					// fails because that class is not listed.
					if(!XML_ELEMENTS.contains(qName) || attributes.getValue("field") != null
						|| (className != null && !XML_CLASSES.contains(className)) || (method != null && !method.equals("put"))) {
						throw new SAXException("読み込めない要素です: " + qName);
					}
				}
			});
		}
		catch(ParserConfigurationException | SAXException ex) {
			// Parser setup errors and rejections both surface as IOException, which load callers
			// already handle.
			throw new IOException(ex);
		}
		// Returns a new stream over the same buffered bytes, since the original stream has been
		// read to its end.
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	/**
	 * 画像コンテントを読み込む
	 * @param context コンテキストノード
	 * @param image 画像
	 * @param fileManager ファイルマネージャ
	 * @param dataStore データストア
	 * @param taskStatus ステータスログ
	 * @return AttachedContent
	 * @throws IOException 書き出しに失敗した場合
	 */
	public static AttachedContent loadImage(TreeNode context, RenderedImage image, FileManager fileManager, DataStore dataStore, TaskStatus taskStatus) throws IOException {
		// Null arguments throw before any task begins, so no end() call is owed.
		if(context == null || image == null || fileManager == null || dataStore == null || taskStatus == null) {
			throw new IllegalArgumentException();
		}

		taskStatus.begin("画像のインポート中...", 2, false);

		File file = null;
		try {
			// The image is always written as PNG, whatever its source format.
			file = fileManager.createTempFile("importedimage", ".png");
			ImageIO.write(image, "png", file);
			taskStatus.progress();

			// The content is created from the temp file under its generated name, which also
			// becomes the attachment's file name.
			AttachedContent content = (AttachedContent) context.getRichContentFactory(AttachedContent.class).create(dataStore, file.getName(), file);
			content.setFilename(file.getName());
			taskStatus.progress();

			return content;
		}
		finally {
			// The temp file is deleted on every exit, success included.
			taskStatus.end();
			if(file != null) {
				file.delete();
				file = null;
			}
		}
	}

	/**
	 * ファイルコンテントを読み込む
	 * @param context コンテキストノード
	 * @param file ファイル
	 * @param dataStore データストア
	 * @param taskStatus ステータスログ
	 * @return AttachedContent
	 * @throws IOException 読み込みに失敗した場合
	 */
	public static AttachedContent loadAttachment(TreeNode context, File file, DataStore dataStore, TaskStatus taskStatus) throws IOException {
		if(context == null || file == null || dataStore == null || taskStatus == null) {
			throw new IllegalArgumentException();
		}

		// One step: creating the content from the file.
		taskStatus.begin("ファイルのインポート中... " + file.getName(), 1, true);

		try {
			// The file's own name becomes both the content name and its file name; unlike
			// loadImage's temp file, this file is not deleted.
			AttachedContent content = (AttachedContent) context.getRichContentFactory(AttachedContent.class).create(dataStore, file.getName(), file);
			content.setFilename(file.getName());
			taskStatus.progress();

			return content;
		}
		finally {
			taskStatus.end();
		}
	}

	/**
	 * テキストエクスポート
	 * @param node ルートノード
	 * @param ps 出力ストリーム
	 * @throws IOException 書き出しに失敗した場合
	 */
	public static void exportText(TreeNode node, PrintStream ps) throws IOException {
		// Depth starts at 0, so the root line has no tab; the stream is closed afterwards and
		// cannot be reused.
		writeNode(node, ps, 0);
		ps.close();
	}

	/**
	 * ノード再帰書き出し
	 * @param node ノード
	 * @param ps PrintStream
	 * @param level レベル
	 */
	private static void writeNode(TreeNode node, PrintStream ps, int level) {
		// One tab per depth; a root "A" with a child "B" yields "A", then a tab and "B".
		for(int i = 0; i < level; i++) {
			ps.print("\t");
		}
		ps.println(node.getText());
		// Children are written in index order right after their parent, giving a depth-first
		// listing that importText can read back.
		for(int c = 0; c < node.getChildrenCount(); c++) {
			writeNode(node.getChild(c), ps, level + 1);
		}
	}

	/**
	 * ストリームを閉じる
	 * @param in ストリーム
	 */
	public static void close(InputStream in) {
		// A null stream is ignored, and close failures are swallowed.
		if(in == null) {
			return;
		}

		// Any IOException from close is discarded.
		try {
			in.close();
		}
		catch(IOException ex) {
		}
	}

	/**
	 * ストリームを閉じる
	 * @param out ストリーム
	 */
	public static void close(OutputStream out) {
		if(out == null) {
			return;
		}

		// Any IOException from close is discarded.
		try {
			out.close();
		}
		catch(IOException ex) {
		}
	}

	/**
	 * ストリームのコピー
	 * @param in 入力ストリーム
	 * @param out 出力ストリーム
	 * @exception IOException
	 * @exception IllegalArgumentException 変数指定不正
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		if(in == null || out == null) {
			throw new IllegalArgumentException();
		}

		// Copies byte by byte through buffers until read returns -1. Neither stream is closed, so
		// the caller keeps ownership of both.
		BufferedInputStream bin = new BufferedInputStream(in);
		BufferedOutputStream bout = new BufferedOutputStream(out);

		int ch = -1;
		while((ch = bin.read()) != -1) {
			bout.write(ch);
		}

		// bout is never closed, so without this flush, bytes left in its buffer would never reach
		// out.
		bout.flush();
	}

	/**
	 * リーダーからライターへコピー
	 * @param in 入力ストリーム
	 * @param out 出力ストリーム
	 * @exception IOException
	 * @exception IllegalArgumentException 変数指定不正
	 */
	public static void copy(Reader in, Writer out) throws IOException {
		if(in == null || out == null) {
			throw new IllegalArgumentException();
		}

		// Copies character by character until -1. Neither side is closed.
		BufferedReader bin = new BufferedReader(in);
		BufferedWriter bout = new BufferedWriter(out);

		int ch = -1;
		while((ch = bin.read()) != -1) {
			bout.write(ch);
		}

		// Needed for the same reason as the byte copy: the BufferedWriter is never closed.
		bout.flush();
	}

	/**
	 * テキストインポート（現状、BOMを読み込むと正しくインポートされない→未実装）
	 * @param parent ルートノードの親
	 * @param reader リーダ
	 * @throws IOException 読み込みに失敗した場合
	 */
	public static void importText(TreeNode parent, Reader reader) throws IOException {
		if(parent == null || reader == null) {
			throw new IllegalArgumentException();
		}

		BufferedReader br = null;
		try {
			// Closing br in finally also closes the caller's reader.
			br = new BufferedReader(reader);
			String line = null;
			ArrayList<TreeNode> rootNodeList = new ArrayList<TreeNode>();
			TreeNode node = null;
			int prevLevel = -1;

			while(true) {
				line = br.readLine();
				if(line == null) {
					break;
				}

				// Leading tabs give the depth; empty and tab-only lines return -1 and are skipped.
				int level = getLevel(line);
				if(level == -1) {
					continue;
				}
				if(level < 0) {
					// 0にしておく
					level = 0;
				}

				// Trimming removes the tabs and any surrounding spaces, so a line of spaces
				// becomes a node with empty text.
				line = line.trim();
				TreeNode newNode = new TreeNode(line);

				// A level-0 line, or the first line whatever its depth, starts a new top-level
				// node. These nodes are kept in rootNodeList and attached to parent only at the
				// end.
				if(level == 0 || node == null) {
					// ルート
					rootNodeList.add(newNode);
				}
				else {
					// 同じか浅い階層なら差分だけ親へ遡る
					if(prevLevel >= level) {
						// The loop climbs delta+1 parents to reach the new line's parent. Going
						// from depth 2 to depth 1 climbs two steps, from the depth-2 node to its
						// depth-0 ancestor, and the new node is added there at depth 1.
						int delta = prevLevel - level;
						for(int i = 0; i < delta + 1; i++) {
							// The null check stops the climb at a node that has no parent.
							if(node.getParent() != null) {
								node = node.getParent();
							}
						}
						node.add(newNode);
					}
					else {
						// A deeper line always becomes a child of the previous node, so a jump
						// from depth 0 to depth 3 still lands at depth 1.
						node.add(newNode);
					}
				}

				node = newNode;
				prevLevel = level;
			}

			// 親に追加
			if(rootNodeList.size() == 0) {
				return;
			}

			// Top-level nodes are appended to parent in file order, only after all text is read,
			// so a read error leaves parent unchanged.
			for(TreeNode childNode : rootNodeList) {
				parent.add(childNode);
			}
		}
		finally {
			if(br != null) {
				try {
					br.close();
				}
				catch(IOException ex) {
				}
				br = null;
			}
		}
	}

	/**
	 * 文字列のレベル（タブの数）を返す
	 * @param text テキスト
	 * @return レベル（タブの数）
	 * @exception IllegalArgumentException 変数指定不正
	 */
	private static int getLevel(String text) {
		if(text == null) {
			throw new IllegalArgumentException();
		}
		// Counts leading tabs: "\t\tx" gives 2, and " x" gives 0 because a space ends the count.
		for(int i = 0; i < text.length(); i++) {
			int ch = text.charAt(i);
			if(ch != '\t') {
				return i;
			}
		}

		// Reached for an empty line or a line made only of tabs.
		return -1;
	}

}
