/*
 * Plays a script-driven visual novel on a Nokia full-screen canvas. The constructor starts a
 * background thread whose run loop takes the key code stored by keyPressed, reacts to it for the
 * current state, and executes one ScriptParser command per pass while in PLAYING. Each change sets
 * bits in dirtyFlags, and paint draws and clears those bits in a fixed order. Scripts, images and
 * sounds are fetched over HTTP on a helper thread, and images are kept in a five-entry
 * most-recently-used cache. Script variables and the two-byte script title share one array stored
 * as record 1 of record store "D"; state changes go through _setState, which adds the redraw bits
 * each state needs.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

// 画布：负责缓存资源下载、解析脚本指令、绘制文本与选项并处理按键。
public class NovelCanvas extends FullCanvas implements Runnable {

    // 剧情脚本
    private ScriptParser script;
    /**
     * While true, paint draws only the two startup logos and skips every other branch;
     * LoadingLogoAnan_exit clears it after both logos have been shown.
     */
    private boolean showLogo = true;
    /**
     * Picks which startup logo paint draws: 0 for the first, anything else for the second on a
     * white background.
     */
    private int logoIndex = 0;
    /**
     * When true, paint shows the help page instead of the game. Only the right soft key clears it
     * again, in run's soft-key branch.
     */
    private boolean showHelp = false;
    /**
     * Set once the logo screen's start key has loaded the first script; the soft-key menu branch
     * in run requires it, so the menu cannot open before the game starts.
     */
    private boolean gameRunning = false;
    /**
     * Together with softKeyOpensMenu this gates the soft-key toggle branch in run; both must be
     * true for that branch to be taken.
     */
    private boolean softKeyClosesMenu = true;
    private boolean softKeyOpensMenu = true;
    /**
     * When true, paint shows the about page; it is cleared together with showHelp by the right
     * soft key.
     */
    private boolean showAbout = false;
    private int infoPage = 0;
    /**
     * Volatile because switchState can set it from another thread while run polls it; run consumes
     * it by forcing the current state to be entered again so its redraw bits are set.
     */
    private volatile boolean stopImmediately;

    // 游戏主流程
    private Yasoukyoku3 midlet;
    /**
     * Used only to measure character and string widths, in drawText and when centring a choice
     * title; the drawing font is set separately on the Graphics in paint.
     */
    private Font font;

    /**
     * Fixed 128 by 128 size used for the full-screen fills of the logo, help, about, loading and
     * menu screens; the other clears use the measured SCREEN_WIDTH and SCREEN_HEIGHT.
     */
    private static final int WIDTH = 128;
    private static final int HEIGHT = 128;

    // 文本与选项、音效缓存
    private static final String ANIMATION_TEXT = "载入中....";

    // 重绘标记
    private static final int CLEAR_TEXT = 0x01;
    /**
     * Each flag is a single bit so several can be OR-ed into dirtyFlags; paint tests them in its
     * own order, and later ones draw over earlier ones.
     */
    private static final int CLEAR_NOVELIMAGE = 0x02;
    private static final int DRAW_SPRITES = 0x04;
    private static final int DRAW_CHOICE = 0x08;
    private static final int DRAW_MENU = 0x10;
    private static final int CLEAR_SCREEN = 0x20;
    private static final int STUDIO_ICON = 0x40;
    private static final int TEXT_DRAW = 0x80;
    private static final int PAGE_ARROW = 0x100;
    private static final int SHOW_ERROR = 0x400;
    private static final int REDRAW_TEXT = 0x800;
    private static final int DRAW_LOADING_MSG = 0x4000;
    /**
     * Set only together with the STUDIO_LOGO screen; paint clears this bit without drawing
     * anything for it.
     */
    private static final int UNDEF_COMMAND_LOCK = 0x8000;

    /**
     * Pending redraw bits. The run thread sets them, loadBytes sets the loading bit from the
     * download thread, and paint clears each bit it handles.
     */
    private int dirtyFlags;

    // 运行状态机
    private static final int STUDIO_LOGO = 1;
    /**
     * State numbers are compared by value: run treats states below DOING_NOVEL_IMAGE_LOAD as
     * screens with text and sprites to restore. The value -1 is used only briefly, to make
     * _setState treat the current state as new.
     */
    private static final int PLAYING = 2;
    private static final int NOVEL_TEXT = 3;
    private static final int NOVEL_CHOICE = 4;
    private static final int NOVEL_INPUT = 5;
    private static final int GAME_MENU = 6;
    private static final int PLAYING_UNDEF_COMMAND = 7;
    private static final int DOING_NOVEL_IMAGE_LOAD = 8;
    private static final int NOVEL_ERROR = 9;

    /**
     * key holds one pending key code, with 0 meaning none; keyPressed writes it and run clears it
     * after handling. lastState is the state the menu returns to.
     */
    private int state, lastState, stateBeforeLoad, key;
    /**
     * Milliseconds run sleeps between text steps in NOVEL_TEXT. At 0, paint prints the rest of the
     * message in one pass; key 5 sets it to 10 and the down key sets it to 0.
     */
    private int delayTime;
    // 画面布局：以 120 像素宽的区域居中
    private int SCREEN_WIDTH, SCREEN_HEIGHT, STATIC_X, STATIC_Y;

    /**
     * Highlighted menu row, kept within 0..menuStrings.length-1 by the up and down keys without
     * wrapping.
     */
    private int selectIndex;
    /**
     * Highlighted row on the error screen, limited to 0 or 1 and reset to 0 each time NOVEL_ERROR
     * is entered.
     */
    private int errorSelectIndex;
    /**
     * Handshake with the download thread: 1 while it runs, 0 on success, -1 on failure. Volatile
     * because loadResource polls it from another thread.
     */
    private volatile int loadState;

    /**
     * Rotation offset of the loading text. loadBytes resets it, and each paint of the loading
     * message moves it on by one character.
     */
    private int idx_animation;
    /**
     * 0 until the player confirms the current 0x05 choice, then 1, so the next pass over the same
     * 0x05 command jumps to the chosen branch; 0x0f resets it.
     */
    private int novelChoiceState;
    /**
     * Index into novelChoices of the highlighted candidate; left and right keys step it with
     * wrap-around, skipping null slots.
     */
    private int curChoice;
    /**
     * Number of slots filled by 0x06 commands, hidden candidates included, capped at
     * novelChoices.length.
     */
    private int iNovelChoices;
    /**
     * Count of candidates whose condition held; paint draws choice text only when it is at least 1
     * and the arrows only when it is at least 2.
     */
    private int iNovelChoices_VISIBLE;
    /**
     * Each entry holds a three-character title followed by body text; a null entry is a hidden
     * candidate that still keeps its number.
     */
    private String[] novelChoices = new String[8];
    /**
     * Visibility of sprite slots 0..4; only visible slots are decoded and drawn under
     * DRAW_SPRITES.
     */
    private boolean[] NovelDrawed = new boolean[5];

    /**
     * Sprite positions relative to the centred area; X already includes the 8-pixel left offset
     * that init_status and command 0x12 add.
     */
    private int[] NovelSprite_X = new int[5];
    private int[] NovelSprite_Y = new int[5];

    /**
     * Encoded PNG bytes per sprite slot. paint decodes them into an Image each time sprites are
     * redrawn, so only the bytes are kept.
     */
    private byte[][] NovelImages = new byte[5][];
    /**
     * Parallel arrays forming the image cache: entry 0 is the most recently used image, and the
     * name at each index belongs to the bytes at the same index.
     */
    private byte[][] imagecache = new byte[5][];
    private String[] imagename = new String[5];
    /**
     * MMF sound data for sound numbers 6..9, stored at number minus 6.
     */
    private byte[][] novelSound = new byte[4][];

    /**
     * Hands the downloaded bytes from the download thread to loadResource; it is cleared after
     * use.
     */
    private byte[] m_downloaded;
    /**
     * Message of the last failed download; for a non-2xx response it is the response body as text.
     * The error screen draws it.
     */
    private String httpErrorMsg;
    // 当前文本中的字符位置
    private int idxTextChar;
    // 绘制文本时的列游标
    private int idxTextColumn;
    // 绘制文本时的行游标
    private int idxTextRow;
    /**
     * Remaining paint steps to skip after a punctuation mark before the next character is drawn.
     */
    private int pauseCount;
    /**
     * Text of the current 0x02 command; null when none is shown, in which case REDRAW_TEXT and
     * TEXT_DRAW draw nothing.
     */
    private String msgBuf;

    private int m_passno;
    /**
     * Script positions saved by call command 0x15 and restored by return command 0x16; nesting is
     * limited to five levels by m_callstackidx.
     */
    private int[] m_callstack = new int[5];
    private int m_callstackidx;
    /**
     * Two-character name of the current script, downloaded as name plus ".txt"; it is saved in
     * variables 256 and 257.
     */
    private byte[] m_title = new byte[2];
    /**
     * Raw bytes of the loaded script; wait command 0x14 reads its duration from a byte at an index
     * into this array.
     */
    private byte[] m_scriptBytes;
    /**
     * Music switch: 1 skips sound downloads and playback; it is kept in variable 255 so it is
     * saved with the game.
     */
    private int status_playmusic;
    /**
     * Number of the sound last started, 0 when none; used to avoid restarting sound 9 while it is
     * current.
     */
    private int g_music_play;
    private Sound sound;
    /**
     * initvar(false) clears only 0..199, so variables 200..255, including the music switch in 255,
     * survive a new game or a reset command.
     */
    private byte[] m_variable = new byte[258];//0～255为脚本变量；256、257为标题

    /**
     * Fill colour of the choice body, indexed by curChoice; paint falls back to a grey for any
     * index outside this table.
     */
    public static final int[] buttonColors = {6604900, 13132900, 6579400, 13158500, 13133000, 13132830};
    /**
     * Menu entries in the order of the selectIndex cases in run; number keys 1..6 map onto the
     * same order.
     */
    public static final String[] menuStrings = {"\u4fdd\u5b58\u9000\u51fa", "\u4fdd\u5b58", "\u8bfb\u53d6\u8bb0\u5f55",
            "\u65b0\u6e38\u620f", "\u5e2e\u52a9", "\u5173\u4e8e"};
    /**
     * Labels listed in the error-screen box, one row each.
     */
    public static final String[] exitLabels = {"\u7ed3\u675f"};

    // 构造顺序：分配尺寸→加载持久数据→创建线程
    public NovelCanvas(Yasoukyoku3 caller) {
        midlet = caller;
        SCREEN_WIDTH = getWidth();
        SCREEN_HEIGHT = getHeight();
        // Centres a 120-pixel area: on a 128-pixel wide screen (128-120)>>1 = 4. Screens narrower
        // than 120 give a negative value, which is clamped to 0.
        STATIC_X = (SCREEN_WIDTH - 120) >> 1;
        if (STATIC_X < 0) {
            STATIC_X = 0;
        }
        STATIC_Y = (SCREEN_HEIGHT - 120) >> 1;
        if (STATIC_Y < 0) {
            STATIC_Y = 0;
        }
        stopImmediately = false;

        font = Font.getDefaultFont();
        // Clears all 256 variables first, so if no saved record can be read the game starts from
        // defaults.
        initvar(true);

        // Loads the saved variables and title if record 1 exists; otherwise the defaults from
        // initvar stay.
        saveOrLoadData(false);

        // The music switch is taken from the loaded (or default) variables before the loop starts.
        status_playmusic = m_variable[255];
        g_music_play = 0;

        init_status();
        // Assigned directly rather than through _setState, so the STUDIO_LOGO redraw bits are not
        // set here.
        state = STUDIO_LOGO;
        // The run loop starts only after every field above is set, because it reads state and
        // dirtyFlags right away.
        new Thread(this).start();

    }

    /**
     * Resets the playback cursors, the pending key and all redraw bits; used at construction and
     * for a new game.
     */
    private void init_status() {
        delayTime = 0;
        key = 0;
        loadState = 0;
        m_passno = 0;
        m_callstackidx = 0;
        idxTextChar = 0;
        dirtyFlags = 0;
        msgBuf = null;

        // Sprite slot 0 gets its default position; the loop starts at 1, so slot 0's visibility
        // flag is left as it was.
        NovelSprite_X[0] = 8;
        NovelSprite_Y[0] = 0;

        for (int i = 1; i < 5; i++)
            NovelDrawed[i] = false;

    }

    /**
     * Shows the first logo for two seconds and then the second for two seconds, blocking the
     * calling thread for about four seconds, then hides the logos and hands over to the game
     * screen through switchState.
     */
    public void LoadingLogoAnan_exit(boolean first) {
        try {
            repaint();
            // serviceRepaints makes paint run before the sleep, so each logo is really on screen
            // for the full pause.
            serviceRepaints();
            Thread.sleep(2000);
            // Switches paint to the second logo.
            logoIndex++;
            repaint();
            serviceRepaints();
            Thread.sleep(2000);
        } catch (Exception e) {
        }

        showLogo = false;

        switchState(first);
        System.out.println("000000000000000");
    }

    /**
     * With first set, it drops any pending key and asks the run thread, through stopImmediately,
     * to redraw the current state. Otherwise it re-enters the current state directly on the
     * calling thread.
     */
    public void switchState(boolean first) {
        if (first) {
            key = 0;
            stopImmediately = true;
        } else {
            int prevState = state;
            // _setState does nothing when the state is unchanged, so state is set to -1 first to
            // make the same state count as new.
            state = -1;
            _setState(prevState);

            System.out.println("111111111111111");

        }
    }

    // 切换到新的状态，并设置该状态需要重绘的部分
    private void _setState(int new_state) {
        // Only a real change of state has an effect. Redraw bits are OR-ed in, except for
        // STUDIO_LOGO, which replaces all pending bits.
        if (state != new_state) {
            switch (new_state) {
                case STUDIO_LOGO: {
                    dirtyFlags = UNDEF_COMMAND_LOCK | STUDIO_ICON | CLEAR_NOVELIMAGE | CLEAR_TEXT;
                    System.out.println("2222222222222");
                    break;
                }
                case NOVEL_TEXT: {
                    dirtyFlags |= TEXT_DRAW;
                    // Each text step then waits 1 ms, so text is printed almost at once until a
                    // key changes the speed.
                    delayTime = 1;
                    break;
                }
                case NOVEL_CHOICE: {
                    dirtyFlags |= DRAW_CHOICE;
                    break;
                }
                case NOVEL_INPUT: {
                    dirtyFlags |= PAGE_ARROW;
                    break;
                }
                case GAME_MENU: {
                    dirtyFlags |= DRAW_MENU;
                    break;
                }
                case DOING_NOVEL_IMAGE_LOAD: {
                    dirtyFlags |= CLEAR_SCREEN;
                    break;
                }
                case NOVEL_ERROR: {
                    // The error screen always opens with its first row highlighted.
                    errorSelectIndex = 0;
                    dirtyFlags |= SHOW_ERROR;
                    break;
                }
                default: {
                    break;
                }
            }
            state = new_state;

        }
    }

    /**
     * newgame true clears variables 0..255, and false clears only 0..199. For example, a menu new
     * game keeps variable 255, the music switch, and anything a script stored at 200 or above.
     */
    private void initvar(boolean newgame) {
        int n_var_num = 200;
        if (newgame) {
            n_var_num = 256;
        }

        for (int loop = 0; loop < n_var_num; loop++) {
            m_variable[loop] = 0x00;
        }
        // Both title copies become "00", so the next save or load names the script "00".
        m_variable[256] = '0';
        m_variable[257] = '0';
        m_title[0] = '0';
        m_title[1] = '0';
    }

    /**
     * fSave==true: セーブ, fSave==false: ロード
     *
     * @return 存在エラー・ストレージエラーの場合 == -1
     */
    private int saveOrLoadData(boolean fSave) {
        // Returns 1 on a successful save or load, 0 when record 1 has no data, and -1 when any
        // record-store call throws.
        RecordStore recstore = null;
        try {
            // The store is created if missing, so a first load reaches getRecord and fails there
            // instead of at open.
            recstore = RecordStore.openRecordStore("D", true);
            if (fSave) {
                // The title is copied into the last two variable bytes so that one record holds
                // both.
                m_variable[256] = m_title[0];
                m_variable[257] = m_title[1];
                try {
                    // Overwrites record 1; in a store without that record, setRecord throws
                    // InvalidRecordIDException and addRecord creates it, which in an empty store
                    // gets ID 1.
                    recstore.setRecord(1, m_variable, 0, m_variable.length);
                } catch (InvalidRecordIDException e) {
                    recstore.addRecord(m_variable, 0, m_variable.length);
                }
                return (1);
            } else {
                // getRecord returns null for a record stored with no data, which is reported as 0.
                byte[] s = recstore.getRecord(1);
                if (s != null) {
                    // The loaded array replaces m_variable, and the title is read back from bytes
                    // 256 and 257.
                    m_variable = s;
                    m_title[0] = m_variable[256];
                    m_title[1] = m_variable[257];
                    return (1);
                } else {
                    return (0);
                }
            }
        } catch (Exception ee) {
            // ignore
        } finally {
            // The store is closed on every path, including the early returns inside try.
            if (recstore != null) {
                try {
                    recstore.closeRecordStore();
                } catch (Exception ee) {
                    // ignore
                }
            }
        }
        return (-1);
    }

    /**
     * Fetches a URL and reads the whole body in 128-byte chunks. It returns the bytes for a 2xx
     * status, and otherwise returns null with httpErrorMsg set. It runs on the download thread
     * started by loadResource.
     */
    private byte[] loadBytes(String url) {
        idx_animation = 0;
        // Requests the loading animation before the connection opens, so it appears while the
        // request is pending.
        dirtyFlags |= DRAW_LOADING_MSG;
        repaint();
        HttpConnection connect = null;
        InputStream in = null;
        byte[] body;
        try {
            connect = (HttpConnection) Connector.open(url);
            // Reading the response code sends the request; the code is checked only after the body
            // has been read.
            final int responseCode = connect.getResponseCode();

            in = connect.openInputStream();
            ByteArrayOutputStream bout = new ByteArrayOutputStream(6000);
            int c;
            final byte[] buf = new byte[128];
            while ((c = in.read(buf)) != -1) {
                bout.write(buf, 0, c);
                // Each received chunk requests another animation frame, so the loading text moves
                // as data arrives.
                dirtyFlags |= DRAW_LOADING_MSG;
                repaint();
            }
            body = bout.toByteArray();
            // Accepts 200..299. Any other status turns the body, read as text, into the exception
            // message caught below.
            if (responseCode < HttpConnection.HTTP_OK ||
                    responseCode >= HttpConnection.HTTP_OK + 100) {
                throw new IOException(new String(body));
            }
        } catch (final IOException e) {
            // Every I/O failure, including a bad status, ends as a null result with its message
            // kept for the error screen.
            httpErrorMsg = e.getMessage();
            return null;
        } finally {
            // The stream and connection are closed on both the success and the failure path.
            if (in != null)
                try {
                    in.close();
                } catch (final IOException e) {
                }
            if (connect != null)
                try {
                    connect.close();
                } catch (final IOException e) {
                }
        }
        return body;
    }

    // LRU缓存：新图插入头部，相同文件命中后前移
    private void putLRU(String img, byte[] buff, int lruSize) {
        // lruSize 0 means the entry is already at the front, so nothing moves.
        if (lruSize > 0) {
            // After the decrement, the highest write is index lruSize, so a call with at most 4
            // stays inside the five entries.
            lruSize--;
            for (int i = lruSize; i >= 0; i--) {
                imagecache[i + 1] = imagecache[i];
            }

            imagecache[0] = buff;
            for (int i = lruSize; i >= 0; i--) {
                imagename[i + 1] = imagename[i];
            }
            imagename[0] = img;
        }
    }

    // 查找缓存，若命中则重新摆到最前并返回字节数组
    private byte[] findLRU(String img) {
        // Scans all five names by string equality; empty entries are null and are skipped.
        for (int i = 0; i < 5; i++) {
            if (imagename[i] != null &&
                    imagename[i].equals(img)) {
                // The hit is passed with its own index as the shift count, so only the entries in
                // front of it move.
                putLRU(img, imagecache[i], i);
                // After putLRU the hit has moved to slot 0, so slot 0 holds the same buffer that
                // was found.
                return imagecache[0];
            }
        }
        return null;
    }

    // 根据文件名加载图片、脚本或音效：索引<0为脚本，>=6为音效，其余为图片
    private boolean loadResource(String filename, int index) {
        // A negative index loads a script, 0..5 an image slot, and 6 or more a sound. Returns
        // false on a bad index or a failed download, and true otherwise.
        System.out.println("+++++++++++++++++ ! " + filename + " " + index);
        // With music switched off, sound requests are reported as successful without downloading,
        // so the script continues.
        if (index >= 6 && status_playmusic == 1) {
            return true;
        }
        // Rejects image index 5, because NovelImages has five slots, and sound numbers from 10,
        // because novelSound has four. For example, index 5 gives 5 >= 5 and 5 < 6, so false;
        // index 10 gives 10-6 = 4 >= 4, so false.
        if ((index >= NovelImages.length && index < 6) || index - 6 >= novelSound.length) {
            return false;
        }
        // Images are looked up in the cache first; a hit returns without any network access or
        // cache insertion.
        if (0 <= index && index < 6) {
            byte[] imgbody = findLRU(filename);
            if (imgbody != null) {
                NovelImages[index] = imgbody;
                return true;
            }
        }
        String base = "http://test.publisher.example/testgames/data/night/" + filename;
        String url;
        // The file extension follows the kind: .txt for scripts, .mmf for sounds and .png for
        // images.
        if (index < 0)
            url = base + ".txt";
        else if (index >= 6)
            url = base + ".mmf";
        else
            url = base + ".png";

        final String path = url;
        // The download runs on its own thread. The instance initializer sets loadState to 1 before
        // start() is called, so the wait loop below cannot see a stale 0 and return early.
        new Thread() {
            private String url;

            {
                url = path;
                loadState = 1;
            }

            public synchronized void run() {
                m_downloaded = loadBytes(url);
                if (m_downloaded == null) {
                    loadState = -1;
                } else {
                    loadState = 0;
                }
            }
        }.start();
        // 等待下载线程结束
        while (loadState == 1) {
        }
        if (loadState < 0) {
            return false;
        }
        // A script download replaces the raw bytes and builds a new ScriptParser from them,
        // dropping the old one.
        if (index < 0) {
            m_scriptBytes = m_downloaded;
            script = new ScriptParser();
            script.parseScript(m_downloaded);
        } else {
            if (index >= 6) {
                novelSound[index - 6] = m_downloaded;
            } else {
                NovelImages[index] = m_downloaded;
            }
        }
        if (index >= 0 && index < 6) {
            // Only freshly downloaded images reach this point; they go to the cache front, and the
            // oldest of the five entries is dropped.
            putLRU(filename, NovelImages[index], 4);
        }

        // The handoff reference is dropped so the buffer can be collected after the copy into its
        // slot.
        m_downloaded = null;
        System.gc();
        return true;
    }

    /**
     * Stops any sound, then loads the script named by m_title. On success it hides every sprite,
     * drops all sound data and enters PLAYING; on failure it enters NOVEL_ERROR.
     */
    private void doNovelImageLoad() {
        msgBuf = null;
        g_music_play = 0;
        if (sound != null) {
            sound.stop();
            sound = null;
        }
        // Running on the game thread, this load blocks the loop until the script download ends;
        // keyPressed ignores keys while the loading state is set.
        stateBeforeLoad = state;
        _setState(DOING_NOVEL_IMAGE_LOAD);
        dirtyFlags |= CLEAR_SCREEN;
        repaint();
        // The two title bytes are turned into the script name using the platform's default
        // encoding.
        if (loadResource(new String(m_title), -1)) {
            m_passno = 0;
            // All five slots are hidden, slot 0 included, so no sprite from the previous script
            // stays on screen.
            for (int loop = 0; loop < 5; loop++) {
                NovelDrawed[loop] = false;
            }
            // Sound data is cleared, so the new script must load its own sounds with 0x0b before
            // playing them.
            for (int loop = 0; loop < 4; loop++) {
                novelSound[loop] = null;
            }
            _setState(PLAYING);
        } else {
            _setState(NOVEL_ERROR);
        }
    }

    // 根据当前状态驱动主循环，分支包含加载、指令执行、输入处理
    public void run() {

        while (true) {
            // Kept so that script commands run only on passes where handling a key did not change
            // the state.
            int oldState = state;
            if (stopImmediately) {
                stopImmediately = false;
                // States below DOING_NOVEL_IMAGE_LOAD show text and sprites, so those are redrawn
                // as well; the other states only get both areas cleared before their own bits are
                // set again.
                if (state < DOING_NOVEL_IMAGE_LOAD) {
                    dirtyFlags |= REDRAW_TEXT | DRAW_SPRITES | CLEAR_NOVELIMAGE | CLEAR_TEXT;
                } else {
                    dirtyFlags |= CLEAR_NOVELIMAGE | CLEAR_TEXT;
                }

                int prevState = state;
                state = -1;
                _setState(prevState);
            }

            // 记录是否按下了按键
            boolean keyPressed = false;

            if (key != 0) {
                keyPressed = true;

                // On the Nokia full canvas -6 is the left soft key, -7 the right soft key, and
                // -1..-4 up, down, left and right. Inside the menu the left soft key selects an
                // entry, so softKeyClosesMenu keeps it out of the toggle branch below.
                if (key == -6 && state == GAME_MENU) {
                    softKeyClosesMenu = false;
                }

                // In a choice the left soft key confirms, so softKeyOpensMenu keeps it from opening
                // the menu. Confirming sets softKeyOpensMenu back.
                if (key == -6 && state == NOVEL_CHOICE) {
                    softKeyOpensMenu = false;
                }


                // Taken for a soft key or while help or about is open, once the game has started
                // and neither guard flag has been cleared. For example, the left soft key during
                // text opens the menu, and the right soft key in the menu returns to lastState.
                if (((key == -6 || key == -7) || (showAbout || showHelp)) && gameRunning && softKeyClosesMenu && softKeyOpensMenu) {//软键处理菜单的打开与关闭
                    System.out.println("$$$$$$$$$$$$$$$$");

                    // The right soft key in the plain menu restores the saved state with sprites
                    // and the text so far redrawn.
                    if (state == GAME_MENU && !showAbout && !showHelp) {

                        System.out.println("*********************");
                        dirtyFlags |= DRAW_SPRITES | CLEAR_TEXT | REDRAW_TEXT;
                        _setState(lastState);

                    } else {
                        System.out.println("##############");
                        // Only the right soft key leaves help or about; any other key reaches no
                        // action in the branches below while a page is open.
                        if ((showAbout || showHelp) && key == -7) {
                            System.out.println("==================");
                            showAbout = false;
                            showHelp = false;
                            infoPage = 0;
                            _setState(GAME_MENU);
                            System.out.println("menu==================");
                            dirtyFlags |= DRAW_MENU;
                        } else {

                            if (gameRunning && key == -6 && state != GAME_MENU) {
                                // The interrupted state is saved so the menu can restore it; the
                                // highlight starts on the first row.
                                lastState = state;
                                selectIndex = 0;

                                _setState(GAME_MENU);
                                System.out.println("menu==================");
                                dirtyFlags |= DRAW_MENU;
                            }
                        }
                    }


                } else {

                    switch (state) {
                        case STUDIO_LOGO: {
                            // Key 5 or the left soft key starts the game from the logo screen.
                            if (key == KEY_NUM5 || key == -6) {
                                System.out.println("aaaaaaaaaaaaaaaaaaa");
                                // Writes the music switch back into variable 255, so it is saved
                                // with the rest.
                                m_variable[255] = (byte) status_playmusic;
                                doNovelImageLoad();
                                gameRunning = true;
                            }
                            break;
                        }
                        case NOVEL_TEXT: {
                            // Key 5 slows text to 10 ms per step; the down key (also key 8) sets
                            // 0, so the next paint prints the rest of the message.
                            if (key == KEY_NUM5) {
                                delayTime = 10;
                            } else if (key == -2) {
                                delayTime = 0;
                            }
                            // Any key ends a punctuation pause at once.
                            pauseCount = 0;
                            break;
                        }
                        case NOVEL_CHOICE: {
                            // Steps back to the previous non-null candidate with wrap-around,
                            // trying at most iNovelChoices slots. For example, with three slots,
                            // curChoice 0 and slot 2 null, it goes to 2, skips it, and stops at 1.
                            if (key == -3) {
                                int i = 0;
                                for (; i < iNovelChoices; i++) {
                                    curChoice--;
                                    if (curChoice <= -1) {
                                        curChoice = iNovelChoices - 1;
                                    }
                                    if (novelChoices[curChoice] != null) {
                                        break;
                                    }
                                }
                                dirtyFlags |= DRAW_CHOICE;
                            } else if (key == -4) {
                                for (int i = 0; i < iNovelChoices; i++) {
                                    curChoice++;
                                    if (curChoice >= iNovelChoices) {
                                        curChoice = 0;
                                    }
                                    if (novelChoices[curChoice] != null) {
                                        break;
                                    }
                                }
                                dirtyFlags |= DRAW_CHOICE;
                            } else if (key == KEY_NUM5 || key == -6) {
                                // novelChoiceState is already 1, so the next pass over the same
                                // 0x05 command jumps to the chosen branch.
                                _setState(PLAYING);
                                softKeyOpensMenu = true;
                            }
                            break;
                        }
                        case NOVEL_INPUT: {
                            // Key 5 or down (also key 8) ends the wait for a key.
                            if (key == KEY_NUM5 || key == -2) {
                                _setState(PLAYING);
                            }
                            break;
                        }
                        case GAME_MENU: {

                            if (key == -1) {
                                if (selectIndex > 0) {
                                    selectIndex--;
                                    dirtyFlags |= DRAW_MENU;
                                }
                            } else if (key == -2) {
                                if (selectIndex < menuStrings.length - 1) {
                                    selectIndex++;
                                    dirtyFlags |= DRAW_MENU;
                                }
                            } else if ((key >= KEY_NUM1 && key <= KEY_NUM6) || key == -6) {
                                if (key != KEY_NUM5 && key != -6) {
                                    selectIndex = key - KEY_NUM1;
                                }
                                switch (selectIndex) {
                                    case 0: {
                                        //保存退出
                                        saveOrLoadData(true);
                                        midlet.quit();
                                        return;
                                    }
                                    case 1: {//保存
                                        // Saving keeps the game going: the screen is cleared and
                                        // the interrupted state's sprites and text are redrawn.
                                        saveOrLoadData(true);


                                        dirtyFlags |= CLEAR_SCREEN | DRAW_SPRITES | REDRAW_TEXT;
                                        _setState(lastState);
                                        break;
                                    }
                                    case 2: { // 读取记录
                                        // Whatever saveOrLoadData reads, the script named by the
                                        // current title is reloaded from the start.
                                        saveOrLoadData(false);
                                        doNovelImageLoad();
                                        break;
                                    }
                                    case 3: { // 新游戏
                                        // Keeps variables 200..255 and resets the cursors before
                                        // loading the script named by the title, which is now
                                        // "00".
                                        initvar(false);

                                        init_status();
                                        doNovelImageLoad();
                                        break;
                                    }
                                    case 4: {//帮助
                                        // The state stays GAME_MENU while the help page is drawn;
                                        // closing it with the right soft key redraws the menu.
                                        showHelp = true;
                                        repaint();

                                        break;
                                    }
                                    case 5: {//关于
                                        showAbout = true;
                                        repaint();
                                        break;
                                    }

                                }
                                // Any confirmed entry sets the guard back, so the soft key can
                                // again close the menu.
                                softKeyClosesMenu = true;
                            }
                            break;
                        }
                        case NOVEL_ERROR: {
                            if (key == -1) {
                                // errorSelectIndex stays within 0..1, and both values quit. Key 1
                                // or 2 selects directly, and key 5 uses the current value.
                                if (errorSelectIndex > 0) {
                                    errorSelectIndex--;
                                    dirtyFlags |= SHOW_ERROR;
                                }
                            } else if (key == -2) {
                                if (errorSelectIndex < 1) {
                                    errorSelectIndex++;
                                    dirtyFlags |= SHOW_ERROR;
                                }
                            } else if ((key >= KEY_NUM1 && key <= KEY_NUM2)
                                    || key == KEY_NUM5) {

                                if (key != KEY_NUM5) {
                                    errorSelectIndex = key - KEY_NUM1;
                                }
                                switch (errorSelectIndex) {
                                    case 0:
                                    case 1: {// 退出
                                        midlet.quit();
                                        return;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }

            // Script work happens only when the key handling above left the state unchanged.
            if (oldState == state) {
                if (state == PLAYING) {
                    // 执行脚本
                    switch (script.readCommand()) {
                        case -1: {
                            break;
                        }
                        case 0x02: {//文本显示
                            // Resets the character, column and row cursors. NOVEL_TEXT then
                            // prints the text one step per loop until every character is consumed.
                            idxTextChar = 0;
                            idxTextColumn = 0;
                            idxTextRow = 0;
                            pauseCount = 0;
                            // Argument 0 is the whole message; paint prints it step by step from
                            // idxTextChar.
                            msgBuf = script.getArgument(0);
                            script.advance();

                            // The full screen is cleared and the sprites are redrawn before the
                            // new message starts.
                            dirtyFlags |= CLEAR_SCREEN | DRAW_SPRITES | CLEAR_TEXT;
                            _setState(NOVEL_TEXT);
                            break;
                        }
                        // Advances first, so after the key the script continues with the next
                        // command; NOVEL_INPUT shows the page arrow.
                        case 0x03: {//等待按键
                            script.advance();
                            _setState(NOVEL_INPUT);
                            break;
                        }
                        case 0x05: {
                            // 选项
                            switch (novelChoiceState) {
                                // First pass: highlights the first non-null candidate and shows
                                // the choice screen without advancing, so this command is read
                                // again after the player confirms.
                                case 0: {
                                    novelChoiceState = 1;
                                    curChoice = -1;
                                    for (int i = 0; i < iNovelChoices; i++) {
                                        curChoice++;
                                        if (curChoice >= iNovelChoices) {
                                            curChoice = 0;
                                        }
                                        if (novelChoices[curChoice] != null) {
                                            break;
                                        }
                                    }
                                    _setState(NOVEL_CHOICE);
                                    break;
                                }
                                // Second pass: moves past this command and scans forward to the
                                // 0x20 marker whose number equals curChoice, then continues after
                                // it. For example, with curChoice 1 the marker numbered 0 is
                                // skipped and execution resumes after marker 1.
                                case 1: {
                                    script.advance();

                                    // 跳到与所选编号一致的选项命令之后
                                    while (true) {
                                        if (script.readCommand() != 0x20) {
                                            script.advance();
                                            continue;
                                        }
                                        // Markers with a smaller number belong to earlier
                                        // candidates and are skipped.
                                        if (Integer.parseInt(script.getArgument(0)) < curChoice) {
                                            script.advance();
                                            continue;
                                        }
                                        if (Integer.parseInt(script.getArgument(0)) == curChoice) {
                                            script.advance();
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }

                        // Argument 0 names a variable, or "NON" for an unconditional candidate;
                        // argument 1 is the candidate text. The candidate is shown only if the
                        // variable equals 1 or it is "NON".
                        case 0x06: { // 候补

                            int var = script.parseByteArg(0);
                            if (script.getArgument(0).compareTo("NON") == 0) {
                                // "NON" is mapped to 255, which here means no condition.
                                var = 255;
                            }
                            String choice;
                            // A hidden candidate is stored as null, so it still takes a slot and
                            // later candidates keep numbers that match their 0x20 markers.
                            if (var != 255 && m_variable[var] != 1) {
                                choice = null;
                            } else {
                                choice = script.getArgument(1);
                                iNovelChoices_VISIBLE++;
                            }
                            // Candidates past the eighth are dropped.
                            if (iNovelChoices < novelChoices.length) {
                                novelChoices[iNovelChoices++] = choice;
                            }
                            script.advance();

                            break;
                        }

                        // A two-character argument becomes the new script title; any other length
                        // reloads the current title. Either way the script is loaded from its
                        // start.
                        case 0x07: { // 开始
                            String var = script.getArgument(0);
                            if (var.length() == 2) {
                                m_title[0] = (byte) var.charAt(0);
                                m_title[1] = (byte) var.charAt(1);
                            }
                            doNovelImageLoad();
                            break;

                        }
                        // With the variable at 0, execution simply moves to the next command;
                        // otherwise control goes to runUntilEnd.
                        case 0x08: { // 变量为0时继续，否则跳过
                            int var = script.parseByteArg(0);
                            if (var >= 0 && var <= 255) {
                                if ((m_variable[var] & 0xFF) == 0) {
                                    script.advance();
                                    break;
                                }

                                script.runUntilEnd();

                            }
                            break;
                        }
                        // The reverse of 0x08: a non-zero variable continues with the next
                        // command, and zero goes to runUntilEnd.
                        case 0x09: { // 变量非0时继续，否则跳过
                            int var = script.parseByteArg(0);
                            if (var >= 0 && var <= 255) {
                                if ((m_variable[var] & 0xFF) > 0) {
                                    script.advance();
                                    break;
                                }
                                script.runUntilEnd();
                            }
                            break;
                        }
                        // Stores 1, not an increment, which matches the equals-1 test of 0x06.
                        case 0x0a: { // 置变量
                            int var = script.parseByteArg(0);
                            if (var >= 0 && var <= 255) {
                                m_variable[var] = 1;
                            }
                            script.advance();
                            break;
                        }

                        case 0x0b: { // 资源文件读取
                            // Entering the loading state makes keyPressed ignore keys while the
                            // download blocks this thread.
                            stateBeforeLoad = state;
                            _setState(DOING_NOVEL_IMAGE_LOAD);

                            // The second argument picks the slot as described in loadResource. On
                            // failure the command is not advanced and the error screen is shown.
                            if (loadResource(script.getArgument(0), Integer.parseInt(script.getArgument(1)))) {
                                script.advance();
                                _setState(PLAYING);
                            } else {
                                _setState(NOVEL_ERROR);
                            }
                            break;
                        }
                        case 0x0c: { // 清除文本
                            // The text area is cleared on the next paint, and dropping msgBuf
                            // makes a later text redraw draw nothing.
                            dirtyFlags |= CLEAR_TEXT;
                            msgBuf = null;
                            script.advance();
                            break;
                        }
                        case 0x0e: { // 跳转

                            // jumpToLabel moves the script position; no advance follows, so the
                            // command found there runs on the next pass.
                            script.jumpToLabel();
                            break;
                        }
                        case 0x0f: { // 清空选项
                            // Clears the candidate list and the confirm stage before the 0x06
                            // commands of a new choice.
                            novelChoiceState = 0;
                            iNovelChoices = 0;
                            iNovelChoices_VISIBLE = 0;
                            for (int i = 0; i < 8; i++) {
                                novelChoices[i] = null;
                            }
                            script.advance();
                            break;
                        }
                        case 0x10: { // 清变量
                            int var = script.parseByteArg(0);
                            if (var >= 0 && var <= 255) {
                                // Stores 0, so the variable fails both the 0x06 visibility test
                                // and the 0x09 non-zero test.
                                m_variable[var] = 0;
                            }
                            script.advance();
                            break;
                        }
                        case 0x12: { // 图片坐标
                            // Arguments are slot, x and y; x gets the same 8-pixel offset as the
                            // default. For example, "1,20,5" places slot 1 at (28,5) inside the
                            // centred area.
                            int spriteNo = Integer.parseInt(script.getArgument(0));
                            if (spriteNo >= 0 && spriteNo < NovelSprite_X.length) {
                                NovelSprite_X[spriteNo] = 8 + Integer.parseInt(script.getArgument(1));
                                NovelSprite_Y[spriteNo] = Integer.parseInt(script.getArgument(2));
                            }

                            script.advance();
                            break;
                        }

                        case 0x13: { // 隐藏图片

                            // The slot disappears at the next sprite redraw; this command sets no
                            // redraw bit itself.
                            int hideNo = Integer.parseInt(script.getArgument(0));
                            if (hideNo >= 0 && hideNo < NovelDrawed.length) {
                                NovelDrawed[hideNo] = false;
                            }

                            script.advance();
                            break;
                        }

                        case 0x14: { // 等待

                            // Argument 0 is an index into the raw script bytes, and the byte there
                            // times 100 gives the pause in ms; for example, a byte of 5 sleeps 500
                            // ms. If the sleep is interrupted, the command is not advanced and
                            // runs again.
                            try {
                                int waitIdx = Integer.parseInt(script.getArgument(0));
                                if (m_scriptBytes != null && waitIdx >= 0 && waitIdx < m_scriptBytes.length) {
                                    Thread.sleep(m_scriptBytes[waitIdx] * 100);
                                }
                                script.advance();
                            } catch (InterruptedException ex) {
                                // ignore
                            }
                            break;
                        }

                        case 0x15: { // 调用

                            // Pushes the position of this call command, and jumpToLabel then moves
                            // to the target.
                            if (m_callstackidx < 5) {
                                m_callstack[m_callstackidx] = script.getIndex();
                                m_callstackidx++;
                                script.jumpToLabel();
                            }

                            break;
                        }

                        case 0x16: { // 返回


                            // Restores the saved position of the call command and advances past
                            // it, so execution resumes with the command after the call.
                            if (m_callstackidx > 0) {
                                m_callstackidx--;

                                script.setIndex(m_callstack[m_callstackidx]);

                                script.advance();
                            }

                            break;
                        }
                        case 0x17: { // 重置变量

                            // Clears variables 0..199 but keeps the title and variables 200..255.
                            initvar(false);

                            script.advance();

                            break;
                        }
                        case 0x1c: {

                            state = PLAYING_UNDEF_COMMAND;
                            break;


                        }

                        case 0x1d: { // 显示图片或播放音效

                            // Numbers 0..4 show a sprite slot and 6..9 play sound number minus 6;
                            // other numbers change nothing. The command is advanced first, so it
                            // is not repeated.
                            int no = Integer.parseInt(script.getArgument(0));
                            script.advance();
                            if (no < 6) {
                                if (no >= 0 && no < NovelDrawed.length) {
                                    NovelDrawed[no] = true;
                                    dirtyFlags |= DRAW_SPRITES;
                                }
                            } else if (no - 6 < novelSound.length) {

                                // Sounds play only while the music switch is 0.
                                if (status_playmusic == 0) {
                                    // 9号音乐正在播放时不重新播放
                                    if (no == 9) {
                                        if (no == g_music_play) {
                                            break;
                                        }
                                    }
                                    // Any sound already playing is stopped, so only one plays at a
                                    // time.
                                    if (sound != null) {
                                        sound.stop();
                                        sound = null;
                                    }
                                    // Recorded before playing, so the sound 9 check above sees it
                                    // even if playback fails.
                                    g_music_play = no;
                                    try {
                                        sound = new Sound(novelSound[no - 6], 1);
                                        // play(1) plays the sound once. Construction and playback
                                        // errors, including no data loaded for that number, are
                                        // swallowed.
                                        sound.play(1);
                                    } catch (Exception ss) {

                                    }
                                }
                            }
                            break;
                        }
                        default: {
                            // Codes not handled above are skipped.
                            script.advance();
                            break;

                        }
                    }
                } else {
                    // Each pass sleeps delayTime and then either returns to PLAYING once paint has
                    // consumed every character, or requests the next text step.
                    if (state == NOVEL_TEXT) {
                        try {

                            Thread.sleep(delayTime);

                        } catch (InterruptedException ex) {
                            // ignore
                        }
                        if (idxTextChar >= msgBuf.length()) {
                            _setState(PLAYING);
                        } else {
                            dirtyFlags |= TEXT_DRAW;
                        }
                    }
                }
            }


            if (dirtyFlags != 0) {
                // Waits for the paint, so the loop sets no flag while paint clears the drawn ones.
                repaint();
                serviceRepaints();
            }
            // The key is cleared only at the end of the pass, so keyPressed ignores further keys
            // until this one has been fully handled.
            if (keyPressed) {
                key = 0;
            }
        }
    }

    /**
     * Stores one key for the run loop; keys are ignored while one is pending or a load is running.
     */
    public void keyPressed(int keyCode) {

        // 在没有处理完此按键之前，防止输入另外一个按键；加载中不接受按键
        if ((key == 0) && (state != DOING_NOVEL_IMAGE_LOAD)) {
            switch (keyCode) {
                // Keys 2 and 8 are mapped to the up and down codes, so number-pad and direction
                // keys share the same branches in run.
                case KEY_NUM2: {
                    key = -1;
                    break;
                }
                case KEY_NUM8: {
                    key = -2;
                    break;
                }
                default: {
                    key = keyCode;
                    break;
                }
            }
        }
    }


    // 逐字绘制，超出宽度时换行
    private void drawText(Graphics g, String msg, int px, int py, int rw) {

        // Wraps once x reaches px + rw - 10; for px 4 and rw 120, a line breaks after the
        // character that reaches x 114. Lines are 14 pixels apart.
        rw -= 10;
        int lineH = 14;
        int size = msg.length();

        int curX = px;
        int curY = py;
        int rwIdx = rw + px;
        for (int loop = 0; loop < size; loop++) {

            char c = msg.charAt(loop);
            g.drawChar(c, curX, curY, Graphics.LEFT | Graphics.TOP);
            curX += font.charWidth(c);
            // The check comes after drawing, so the character that crosses the limit stays on the
            // current line.
            if (curX >= rwIdx) {
                curX = px;
                curY += lineH;
            }

        }
    }

    // 按标记顺序绘制需要更新的部分
    public void paint(Graphics g) {
        // The logo, help and about screens each take the whole paint; none of the dirty bits are
        // handled or cleared while one of them is shown.
        if (showLogo) {
            Image logo = null;
            try {
                if (logoIndex == 0) {//两张logo依次显示

                    // The logo is loaded from the application JAR on every paint and centred on
                    // the screen.
                    logo = Image.createImage("/logo_3in1_95x95.png");

                    int x = getWidth() / 2;
                    int y = getHeight() / 2;
                    g.drawImage(logo, x, y, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    // The second logo is drawn on a white background over the fixed 128 by 128
                    // area.
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, WIDTH, HEIGHT);
                    logo = Image.createImage("/logo_nv.png");
                    int x = getWidth() / 2;
                    int y = getHeight() / 2;
                    g.drawImage(logo, x, y, Graphics.HCENTER | Graphics.VCENTER);
                }

            } catch (Exception y) {

            }
        } else if (showHelp) {
            // The help page is drawn on a black fixed-size background; the right soft key returns
            // to the menu.
            g.setColor(0);
            g.fillRect(0, 0, WIDTH, HEIGHT);
            g.setColor(0xffffff);
            g.drawString("帮助", 64, 0, Graphics.HCENTER | Graphics.TOP);
            g.drawString("游戏保存后退出，再开", 64, 16, Graphics.HCENTER | Graphics.TOP);
            g.drawString("始游戏会在保存前的", 64, 32, Graphics.HCENTER | Graphics.TOP);
            g.drawString("载入点开始，", 64, 48, Graphics.HCENTER | Graphics.TOP);
            g.drawString("读取进度也是如此", 64, 64, Graphics.HCENTER | Graphics.TOP);
            g.drawString("按向下键或8键阅读", 64, 80, Graphics.HCENTER | Graphics.TOP);
            g.drawString("返回", 100, 110, Graphics.LEFT | Graphics.TOP);
        } else if (showAbout) {
            System.out.println("paint help");

            g.setColor(0);
            g.fillRect(0, 0, WIDTH, HEIGHT);
            g.setColor(0xffffff);
            g.drawString("关于", 64, 0, Graphics.HCENTER | Graphics.TOP);
            g.drawString("示例公司-中国地区发行商", 64, 16, Graphics.HCENTER | Graphics.TOP);
            g.drawString("www.publisher.example", 64, 32, Graphics.HCENTER | Graphics.TOP);
            g.drawString("support@publisher.example", 64, 48, Graphics.HCENTER | Graphics.TOP);
            g.drawString("010-00000000", 64, 64, Graphics.HCENTER | Graphics.TOP);
            g.drawString("返回", 100, 110, Graphics.LEFT | Graphics.TOP);
        } else {
            // Game-screen text uses the small proportional font.
            g.setFont(Font.getFont(
                    Font.FACE_PROPORTIONAL,
                    Font.STYLE_PLAIN,
                    Font.SIZE_SMALL));

            // 清除上半部分图片区
            if ((dirtyFlags & CLEAR_NOVELIMAGE) != 0) {
                // The image area is the top 64 rows of the centred area; with STATIC_Y 4 it covers
                // rows 0..67.
                dirtyFlags &= ~CLEAR_NOVELIMAGE;
                g.setColor(0x000000);
                g.fillRect(0, 0, SCREEN_WIDTH, 64 + STATIC_Y);
            }
            // 清除下半部分文本区
            if ((dirtyFlags & CLEAR_TEXT) != 0) {
                dirtyFlags &= ~CLEAR_TEXT;
                g.setColor(0x000000);
                // The text area is everything below the image area.
                g.fillRect(0, 64 + STATIC_Y, SCREEN_WIDTH, SCREEN_HEIGHT - 64 - STATIC_Y);
            }
            // Clearing the whole screen comes after the partial clears, and everything drawn below
            // goes on top of it.
            if ((dirtyFlags & CLEAR_SCREEN) != 0) {
                dirtyFlags &= ~CLEAR_SCREEN;
                g.setColor(0x000000);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            }
            // The loading screen blanks the fixed 128 by 128 area, then draws the loading text one
            // character per 12 pixels starting at x 24.
            if ((dirtyFlags & DRAW_LOADING_MSG) != 0) {
                dirtyFlags &= ~DRAW_LOADING_MSG;
                g.setColor(0x000000);
                g.fillRect(0, 0, WIDTH, HEIGHT);
                g.setColor(0xf0f000);
                // 文字循环滚动的加载动画
                for (int i = 0; i < ANIMATION_TEXT.length(); i++) {
                    // Character i comes from position (i + offset) modulo the text length; with
                    // offset 1, each cell shows its right neighbour's character, so the text
                    // appears to scroll left by one each frame.
                    g.drawSubstring(ANIMATION_TEXT, (i + idx_animation) % ANIMATION_TEXT.length(), 1, i * 12 + 24 + STATIC_X, 66 + STATIC_Y, Graphics.LEFT | Graphics.TOP);
                }
                idx_animation = (idx_animation + 1) % ANIMATION_TEXT.length();
            }

            // The image area is cleared, and then each visible slot's bytes are decoded and drawn
            // in slot order, so higher slots cover lower ones; null data or decode errors skip
            // that slot.
            if ((dirtyFlags & DRAW_SPRITES) != 0) {
                dirtyFlags &= ~DRAW_SPRITES;

                g.setColor(0x000000);
                g.fillRect(0, 0, SCREEN_WIDTH, 64 + STATIC_Y);
                for (int no = 0; no < 5; no++) {
                    if (NovelDrawed[no]) {
                        try {
                            g.drawImage(Image.createImage(
                                            NovelImages[no], 0,
                                            NovelImages[no].
                                            length),
                                    NovelSprite_X[no] + STATIC_X,
                                    NovelSprite_Y[no] + STATIC_Y,
                                    Graphics.LEFT | Graphics.TOP);
                        } catch (Exception e) {
                        }

                    }
                }
            }

            if ((dirtyFlags & STUDIO_ICON) != 0) {
                dirtyFlags &= ~STUDIO_ICON;
                try {

                    // The studio icon is loaded from the JAR and drawn 10 pixels above the centre,
                    // with a grey prompt below it.
                    g.drawImage(Image.createImage("/3.png"),
                            getWidth() / 2,
                            getHeight() / 2 - 10,
                            Graphics.HCENTER | Graphics.VCENTER);
                    g.setFont(Font.getFont(
                            Font.FACE_MONOSPACE,
                            Font.STYLE_PLAIN,
                            Font.SIZE_SMALL));
                    g.setColor(0xbbbbbb);
                    g.drawString("按左软键继续", 64, 92, Graphics.HCENTER | Graphics.TOP);
                } catch (IOException e) {
                }
            }
            if ((dirtyFlags & UNDEF_COMMAND_LOCK) != 0) {
                dirtyFlags &= ~UNDEF_COMMAND_LOCK;
            }
            // 重绘已显示的文本
            if ((dirtyFlags & REDRAW_TEXT) != 0) {
                dirtyFlags &= ~REDRAW_TEXT;
                // Redraws the message up to the current character after the menu or a save, using
                // drawText's width-based wrapping and no outline.
                if (msgBuf != null && idxTextChar > 0) {
                    g.setColor(0xDCDCDC);
                    drawText(g, msgBuf.substring(0, idxTextChar), STATIC_X, 66 + STATIC_Y, 120);
                }
            }


            // Draws one character per paint; when delayTime is 0 the loop repeats until the
            // message is finished.
            if ((dirtyFlags & TEXT_DRAW) != 0) {
                dirtyFlags &= ~TEXT_DRAW;

                if (msgBuf != null) {
                    // 速度为0时一次显示全部文字，否则每次显示一个字
                    do {
                        if (idxTextChar >= msgBuf.length()) {
                            break;
                        }
                        // A pending pause uses up this paint step without drawing or advancing.
                        if (pauseCount > 0) {
                            pauseCount--;
                        } else {
                            boolean holdSetFlag = false;
                            char c = msgBuf.charAt(idxTextChar);

                            if (c == '、' || c == '。') {
                                // Punctuation adds a pause of three steps only at slow speeds of
                                // 90 ms or more per step.
                                if (delayTime >= 90) {

                                    pauseCount = 3;
                                }
                                // 行首的标点不显示
                                if (idxTextColumn == 0) {
                                    // Punctuation at the start of a line is consumed without being
                                    // drawn, and the column stays at 0.
                                    holdSetFlag = true;
                                }
                            }
                            if (!holdSetFlag) {
                                // 先画黑色描边再画文字
                                g.setColor(0x000000);
                                // Drawing the character at the four diagonal offsets of one pixel
                                // gives it a black outline before the light character goes on top.
                                for (int idx = -1; idx <= 1; idx += 2) {
                                    for (int idx2 = -1; idx2 <= 1; idx2 += 2) {
                                        g.drawChar(c,
                                                idxTextColumn * 12 + STATIC_X + idx,
                                                idxTextRow * 14 + 68 + STATIC_Y + idx2,
                                                Graphics.LEFT | Graphics.TOP);
                                    }
                                }
                                g.setColor(0xDCDCDC);
                                g.drawChar(c,
                                        idxTextColumn * 12 + STATIC_X,
                                        idxTextRow * 14 + 68 + STATIC_Y,
                                        Graphics.LEFT | Graphics.TOP);
                                idxTextColumn++;
                                // 每行10个字
                                if (idxTextColumn >= 10) {
                                    idxTextColumn = 0;
                                    idxTextRow++;
                                }

                            }
                            // The character index advances even for skipped punctuation, so
                            // NOVEL_TEXT in run sees the message end.
                            idxTextChar++;
                        }
                    } while (delayTime == 0);
                }

            }
            //选项绘制
            if ((dirtyFlags & DRAW_CHOICE) != 0) {
                // The choice screen has a light title bar at y 44, 16 pixels high, and a coloured
                // body below it from y 59, 41 pixels high.
                dirtyFlags &= ~DRAW_CHOICE;
                g.setColor(0xDCDCDC);

                g.fillRect(
                        STATIC_X,
                        44 + STATIC_Y,
                        120,
                        16);

                int color;

                try {
                    // The body colour depends on the candidate number; indexes outside
                    // buttonColors throw and get the grey below.
                    color = buttonColors[curChoice];
                } catch (ArrayIndexOutOfBoundsException e) {
                    color = 0xC8C8C8;
                }

                g.setColor(color);

                g.fillRect(
                        STATIC_X,
                        59 + STATIC_Y,
                        120,
                        41);

                g.drawString("确定", 10, 110, Graphics.LEFT | Graphics.TOP);
                g.setColor(0x000000);
                // 选项前3个字符为标题; with every candidate hidden there is none to draw.
                if (iNovelChoices_VISIBLE > 0) {
                    // The first three characters are the title, centred across the screen width;
                    // for a 128-pixel screen, STATIC_X 4 and a 30-pixel title, x = ((128-30)>>1)+4
                    // = 53. The rest is wrapped in the body.
                    String selectedStr = novelChoices[curChoice].substring(0, 3);
                    int _w = font.stringWidth(selectedStr);
                    int _x = ((SCREEN_WIDTH - _w) >> 1) + STATIC_X;
                    g.drawString(
                            selectedStr,
                            _x,
                            46 + STATIC_Y,
                            Graphics.LEFT | Graphics.TOP);
                    drawText(g,
                            novelChoices[curChoice].substring(3),
                            STATIC_X,
                            60 + STATIC_Y,
                            120);
                }
                // 如果有多选项（两个及以上），显示标记
                if (iNovelChoices_VISIBLE > 1) {
                    // With two or more visible candidates, arrows at both ends of the title bar
                    // show that left and right change the choice.
                    g.drawChar('<', STATIC_X, 46 + STATIC_Y, Graphics.LEFT | Graphics.TOP);
                    g.drawChar('>', 108 + STATIC_X, 46 + STATIC_Y, Graphics.LEFT | Graphics.TOP);
                }

            }

            if ((dirtyFlags & PAGE_ARROW) != 0) {
                dirtyFlags &= ~PAGE_ARROW;
                g.setColor(0xDCDC00);
                // The arrow is centred: on a 128-pixel screen with STATIC_X 4, ((128-12)>>1)+4 =
                // 62.
                g.drawChar('v', ((SCREEN_WIDTH - 12) >> 1) + STATIC_X, 108 + STATIC_Y, Graphics.LEFT | Graphics.TOP);
            }
            if ((dirtyFlags & DRAW_MENU) != 0) {
                dirtyFlags &= ~DRAW_MENU;
                g.setColor(0x40);
                // The menu covers the fixed 128 by 128 area, with the confirm and back labels
                // along the bottom.
                g.fillRect(0, 0, WIDTH, HEIGHT);
                g.setColor(0xffffff);
                g.drawString("确定", 10, 110, Graphics.LEFT | Graphics.TOP);
                g.drawString("返回", 100, 110, Graphics.LEFT | Graphics.TOP);
                // The frame height follows the number of entries, 14 pixels each plus 3; for six
                // entries that is 87.
                g.drawRect(18 + STATIC_X, 2 + STATIC_Y, 84,
                        menuStrings.length * 14 + 3);
                for (int i = 0; i < menuStrings.length; i++) {
                    if (selectIndex == i) {
                        g.setColor(0xffff40);
                        g.fillRect(20 + STATIC_X, 4 + 14 * i + STATIC_Y, 81, 14);
                        g.setColor(0x000000);
                    } else {
                        g.setColor(0xffffff);
                    }
                    // Each row shows its number in brackets; it matches the number key that
                    // selects it.
                    g.drawString("[" + (i + 1) + "]" + menuStrings[i],
                            21 + STATIC_X,
                            5 + i * 14 + STATIC_Y,
                            Graphics.LEFT | Graphics.TOP);
                }
            }
            // 通讯错误画面
            if ((dirtyFlags & SHOW_ERROR) != 0) {
                dirtyFlags &= ~SHOW_ERROR;
                // The error screen clears the whole measured screen and prints two fixed lines in
                // red, then the download error message, if any.
                g.setColor(0x000000);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                String msg1 = "通讯错误,按5键退出;";
                String msg2 = "或左软键返回菜单";
                g.setColor(0xF00000);
                g.drawString(msg1, STATIC_X, STATIC_Y,
                        Graphics.LEFT | Graphics.TOP);
                g.drawString(msg2, STATIC_X, STATIC_Y + 12,
                        Graphics.LEFT | Graphics.TOP);
                if (httpErrorMsg != null) {
                    drawText(g, httpErrorMsg, STATIC_X, 14 + STATIC_Y,
                            120);
                }

                g.setColor(0x40);
                // The box below the messages is filled dark and framed in white, and the labels
                // are listed inside it.
                g.fillRect(18 + STATIC_X, 26 + STATIC_Y, 84, 16);
                g.setColor(0xffffff);
                g.drawRect(18 + STATIC_X, 26 + STATIC_Y, 84, 16);
                // Only one label exists, so only errorSelectIndex 0 is highlighted.
                for (int i = 0; i < exitLabels.length; i++) {
                    if (errorSelectIndex == i) {
                        g.setColor(0xffff40);
                        g.fillRect(20 + STATIC_X, 28 + 14 * i + STATIC_Y, 81, 14);
                        g.setColor(0x000000);
                    } else {
                        g.setColor(0xffffff);
                    }
                    g.drawString("[" + (i + 1) + "]" + exitLabels[i],
                            21 + STATIC_X,
                            29 + i * 14 + STATIC_Y,
                            Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }
}
