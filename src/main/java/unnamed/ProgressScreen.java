/*
 * Shows a loading screen on its own Canvas and animates it from a background thread that the
 * constructor starts. That thread repaints every 300 ms (every 1000 ms in mode 2) until progress
 * reaches 99. It then switches the display to the main canvas, or in mode 3 either returns at once
 * or leaves two soft keys up. Other threads push state in through setProgress and addProgress, and
 * paintFrame turns progress, loadState, cancellable and exitMode into status text, a percent bar
 * or a five-dot animation. Commands, keys and taps lead to cancelLoading, showResultScreen or
 * returnToMenu, and taps are matched against soft-key coordinates that drawSoftKey caches while
 * painting.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * ProgressScreen：进度屏幕。
 *
 * <p>模式（mode）：
 * <ul>
 *   <li>mode 2 — 百分比进度条样式</li>
 *   <li>其余模式 — 状态文字加点阵动画；mode 3 在进度到 99 且 exitMode 为 1 时显示两个软键</li>
 * </ul>
 */
public final class ProgressScreen extends BaseCanvas implements Runnable, CommandListener {
    /** WebClient 引用 */
    private WebClient client   =null;
    /** Display 引用 */
    private Display display =null;
    /** Canvas 宽高 */
    private int width   =0;
    private int height  =0;
    /** 整屏重绘标记 */
    private boolean needsFullRepaint  =true;
    /** 当前进度值 */
    private int progress   =0;
    /** 软键 X 坐标缓存（左键起点/左键终点/右键起点） */
    private short leftKeyX  =0;
    private short leftKeyRight  =0;
    private short rightKeyX  =0;
    /** 软键区域 Y 位置 */
    private int softKeyTop   =0;
    /** 点阵动画当前高亮索引 */
    private int dotIndex  =0;
    /** 状态：-1 表示已取消 */
    public byte loadState=0;
    /** 完成后的退出方式：0=直接返回，1=显示两个软键 */
    public byte exitMode   =-1;
    /** 左软键命令 */
    private Command leftCommand;
    /** 右软键命令 */
    private Command rightCommand;
    /** 取消命令 */
    private Command cancelCommand;
    /** 是否可取消（同时决定状态文字前缀） */
    public boolean cancellable=false;
    /** 进度条模式 */
    public byte mode   =0;
    /** 字体 */
    private Font font  =Font.getFont(0,0,8);
    /** 行高 */
    private int lineHeight  =0;
    /** 顶部图标 */
    private Image topImage   =null;
    /** 底部图标 */
    private Image bottomImage  =null;
    /** 点阵动画帧图片 */
    private Image[] dotImages   =null;
    /** 文字区域 Y 顶和高度 */
    private int textTop   =0;
    /**
     * After indicatorTop is computed, paintFrame adds 10 more pixels to this height, so the
     * per-frame clearing rectangle reaches past the top of the dot row.
     */
    private int textAreaHeight  =0;
    /** 进度条或点阵动画的 Y 位置 */
    private int indicatorTop    =0;
    /** 百分比进度值（0~100） */
    private int percent   =0;
    /** 模式 0 下首次满足条件时执行一次清理 */
    private boolean firstPaint   = true;
    /** 随机提示文字索引 */
    private byte tipIndex =-1;

    /**
     * Uses mode 0, the mode that shows a random tip while cancellable is false.
     */
    public ProgressScreen(WebClient app) {
        this(app,0);
    }

    /** 构造函数：初始化进度条 */
    public ProgressScreen(WebClient app,int mode) {
        client = app;
        display = app.display;
        this.mode=(byte)mode;

        // Command type 3 is Command.CANCEL in MIDP.
        cancelCommand=new Command(Messages.get(423), 3, 0);
        // The Throwable is swallowed so a device that rejects full-screen mode does not stop
        // construction.
        try{
            if(!Platform.useCommands()){
                setFullScreenMode(true);
            }
        }catch (Throwable th){

        }
        lineHeight=font.getHeight()+2;
        // With a font of 9 px or less, the line height comes from the large (size 16) font plus 1
        // instead of the small font plus 2.
        if(font.getHeight() <= 9) {
            lineHeight=Font.getFont(0,0,16).getHeight()+1;
        }
        TextUtil.init(true);
        // This runs only once, while cancellable is still false and exitMode is still -1, so the
        // cancel command is added here only for mode 1 or mode 3.
        if(Platform.useCommands() && hasBackButton()){
            addCommand(cancelCommand);
            setCommandListener(this);
        }
        // The thread starts before the constructor returns, so run may begin while the caller is
        // still setting the public fields.
        Thread t=new Thread(this);
        t.start();
    }

    /** showNotify：mode 3 时启动动作线程，并标记整屏重绘 */
    protected final void showNotify() {
        // A new Worker is started on every show in mode 3, not only the first.
        if(mode == 3){
            Worker worker = new Worker(26, null);
            worker.start();
        }
        // paintFrame clears the whole background and redraws the icons only while this flag is
        // set, or whenever memory is not low.
        needsFullRepaint = true;
    }

    /** sizeChanged：Canvas 尺寸变化时标记重绘 */
    public final void sizeChanged(int w,int h){
        // Only sets the flag; paintFrame reads the new size itself at the start of each frame.
        needsFullRepaint  =true;
    }

    /** commandAction：命令回调 */
    public final void commandAction(Command c, Displayable d) {
        if(cancelCommand == c){
            cancelLoading();
        }else if (leftCommand == c){
            showResultScreen();
        } else if (rightCommand == c){
            returnToMenu();
        }
    }

    /** handleKey：按键处理 */
    public final void handleKey(int keyCode) {
        int keyAction = KeyMapper.mapKey(keyCode);
        // The right soft key returns to the menu once the two retry keys are shown, and otherwise
        // cancels only when a back button applies.
        if(keyAction == -7)//右软键
        {
            if(isRetryAvailable()){
                returnToMenu();
            }else if(hasBackButton()){
                cancelLoading();
            }
        }
        else if(keyAction == -6){//左软键
            if(isRetryAvailable()){
                showResultScreen();
            }
        }
    }

    /** 触屏操作支持 */
    protected final void pointerPressed(int x, int y) {
        // The right-key zone is everything right of rightKeyX and below softKeyTop; the left-key
        // check below also runs, because there is no else.
        if(x >rightKeyX && y>softKeyTop) {
            if(isRetryAvailable()){
                returnToMenu();
            }else if (hasBackButton()) {
                cancelLoading();
            }
        }
        // Both bounds are exclusive, and leftKeyRight is leftKeyX plus the width of the left
        // label.
        if(leftKeyX<x&&x<leftKeyRight&&y>softKeyTop ){
            if(isRetryAvailable()){
                showResultScreen();
            }
        }
    }

    /** 返回主界面 */
    private void returnToMenu() {
        display.setCurrent(App.getInstance());
    }

    /** 显示结果屏幕 */
    private void showResultScreen() {
        App app = App.getInstance();
        display.setCurrent(app);
        // pageIndex is set after the app becomes current, and refreshPage then redraws it with
        // that index.
        app.pageIndex =1;
        app.refreshPage();
    }

    /** 取消当前加载 */
    private void cancelLoading() {
        // The start time is kept so the slow-cancel message below fires only when
        // listener.cancel() took more than 8 seconds.
        long tmStart = System.currentTimeMillis();
        // 标记为已取消
        loadState=-1;
        serviceRepaints();
        ComponentPainter browser = null;
        if(null != WebClient.mainCanvas) browser = WebClient.mainCanvas.getBrowser();
        if(null != browser){
            // If an active listener exists, progress jumps to 99, which freezes it, because
            // setProgress ignores later values; otherwise the browser's default listener is used.
            ProgressListener listener = browser.activeListener;
            if(null == listener) {
                listener = browser.listener;
            } else {
                setProgress(99);
            }
            if(null!=listener && listener.isRunning()){
                listener.cancel();

                // Only in mode 1, and only when the listener has really stopped after a cancel
                // that took more than 8 s, is the message shown.
                if(mode == 1 && System.currentTimeMillis() - tmStart > 8000 && !listener.isRunning()){
                	App app = App.getInstance();
                	app.showMessage(Messages.get(515));
                }
                browser.setState(0);
                
                // In mode 0 with progress between 0 and 50, the listener is restarted. If the
                // restart throws, progress goes to 99, so run leaves the screen.
                if(progress < 51 && progress >= 0 && mode==0 ){
                    try{
                        listener.restart(false);
                    }catch(Throwable th){
                        setProgress(99);
                    }
                }

            }
        }
    }

    /**
     * 绘制底部软键
     * @param g 绘图上下文
     * @param text 软键文字
     * @param bgColor 背景颜色，-1 表示不绘制背景
     * @param align 0=左对齐，1=右对齐
     */
    private void drawSoftKey(Graphics2 g, String text, int bgColor, byte align) {
        short x;
        // Right alignment leaves a 2 px margin. Example: width 240 and label width 40 give x =
        // 198, which is cached in rightKeyX for hit testing.
        if(align == 1) {
            rightKeyX = x = (short)(width - font.stringWidth(text) - 2);
        }else{
            x = 2;
            leftKeyX = 2;
        }
        if(align == 0) {
            leftKeyRight = (short)(leftKeyX + font.stringWidth(text));
        }
        int h = lineHeight + 2;
        // The key row is one lineHeight plus 2 px tall, anchored to the bottom edge.
        softKeyTop = height - h;
        // A colour of -1 skips the background fill; the label is drawn the same way in both
        // branches.
        if(bgColor!=-1){
            g.setColor(bgColor);
            g.fillRect(0, softKeyTop, width, h);
            g.setFont(font);
            g.setColor(0x56594c);
            g.drawString(text, x, softKeyTop);
        }else{
            g.setColor(0x56594c);
            g.setFont(font);
            g.drawString(text, x, softKeyTop);
        }
    }

    /** paintFrame：主绘制方法，按模式绘制进度 */
    public final void paintFrame(Graphics2 g) {
    	// Width and height are read here, so the size checks below differ only if the canvas
    	// resizes during this call; the full redraw mostly follows needsFullRepaint and low
    	// memory.
    	width=getWidth();
        height=getHeight();
        
    	// Any Throwable during painting is swallowed, and the rest of that frame is skipped.
    	try{
            if(mode == 2) {
                // 百分比进度条样式
                if(width != getWidth()
                        || height != getHeight()
                        || needsFullRepaint
                        || !Platform.isLowMemory()){
                    if(null==topImage){
                        topImage=(height>=200)?TextUtil.loadPng("30"):TextUtil.loadPng("29");
                    }
                    g.setColor(0xeef1f4);
                    g.fillRect(0, 0, width, height);
                    // The icon and four text lines are centred vertically. Example: height 320,
                    // lineHeight 20 and icon height 60 give a block of 140, indicatorTop 90, then
                    // 150 below the icon.
                    int blockHeight =(lineHeight <<2)+topImage.getHeight();
                    indicatorTop=(height-blockHeight)>>1;
                    g.drawImage(topImage,(width-topImage.getWidth())>>1,indicatorTop, 20);
                    indicatorTop+=topImage.getHeight();
                    // In low memory the icon is dropped after drawing and loaded again on the next
                    // full redraw.
                    if(Platform.isLowMemory()){
                        topImage=null;
                    }
                }
                String txt=Messages.get(212);
                char[][] lines=TextUtil.wrapText(txt,width-40,font,-1);

                // Centres the wrapped text plus three lines kept for the bar, then shifts it up 10
                // px; the loop pre-increments ty, so the first line sits one lineHeight lower.
                int ty=(height-indicatorTop-lineHeight*(lines.length+3))>>1;
                ty+=indicatorTop-10;
                g.setFont(font);
                g.setColor(0x56594c);
                for(int i=0;i<lines.length;i++){
                    g.drawChars(lines[i],0,lines[i].length,(width-font.charsWidth(lines[i],0,lines[i].length))>>1,ty+=lineHeight);
                }
                
                g.setColor(0x878787);
                int barY=ty+(lineHeight+(lineHeight>>1));
                // The bar sits 1.5 lines below the text, unless that would come within one line of
                // the bottom; then it is pinned at height - lineHeight - 2.
                if( barY<height-lineHeight ) {
                    ty = ty+(lineHeight+(lineHeight>>1));
                }else{
                    ty = height-lineHeight-2;
                }
                
                g.drawRect(20,ty,width-40,lineHeight-2);
                // 60% 之后每帧自动前进 1%，最多到 99%
                percent=(percent==100||percent<60)?percent:Math.min(++percent,99);
                g.setColor(0xe1760b);
                // Fill width example: width 240 and percent 50 give 200*50/100 - 3 = 97 px inside
                // the outline.
                g.fillRect(22,ty+2,(width-40)*percent/100-3,lineHeight-5);
                g.setColor(0x878787);
                String percentText = percent+"%";
                int w=font.stringWidth(percentText);
                g.drawString(percentText,width-w-23,ty,w,lineHeight,2,2);
                return;
            }

            // firstPaint makes this startup step run once, on the first mode 0 frame after
            // Platform.isReady().
            if(mode==0 && firstPaint && Platform.isReady()){
                TextUtil.resetFontCache();
                TextUtil.initFontSlots();
                ResourceLoader.finish();
                firstPaint=false;
                App.getInstance().onStartupComplete();
            }

            String status;
            if(mode==0 && !cancellable){
                // 随机选一条提示文字
                if(tipIndex==-1){
                    // The tip is chosen once per screen, from 0 to 3; Math.abs of
                    // Integer.MIN_VALUE stays negative, but its remainder mod 4 is 0.
                    tipIndex=(byte)(Math.abs(new Random().nextInt())%4);
                }
                status=new String[]{Messages.get(220),Messages.get(221)
                        ,Messages.get(222),Messages.get(223)}[tipIndex];
            }else{
                // Reads progress once, so the text stays consistent while another thread calls
                // setProgress.
                int current = progress;
                if(mode == 3){
                    // Mode 3 ignores loadState and shows one of two messages, depending on
                    // progress 99 and exitMode.
                    status = (current == 99 && exitMode != 0) ? Messages.get(216) : Messages.get(215);
                }else{
                    // The prefix is empty outside mode 0.
                    String prefix = mode == 0 ? (cancellable ? Messages.get(200) : Messages.get(210)) : "";
                    if(loadState == -1){
                        status = Messages.get(207);
                    }else{
                        switch(current){
                            case 1:
                                status = prefix+Messages.get(201);
                                break;
                            case 2:
                                status = prefix+Messages.get(202);
                                break;
                            case 3:
                                status = prefix+Messages.get(203);
                                break;
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                                // Progress 20 to 23 inserts a step number current - 19, that is 1
                                // to 4, between two bracketed message parts.
                                status = prefix+Messages.get(208)+"["+Messages.get(213)+(current-19)+Messages.get(214)+"]";
                                break;
                            case 50:
                                status = prefix+Messages.get(204);
                                break;
                            case 51:
                                status = prefix+Messages.get(205);
                                break;
                            case 99:
                                status = prefix+(mode == 1 ? Messages.get(211) : Messages.get(206));
                                break;
                            default:
                                status = prefix;
                                break;
                        }
                    }
                }
            }
            // wrapText may return null; an empty array still reserves one line, because of the
            // Math.max(1, ...) below.
            char[][] txt=TextUtil.wrapText(status,width,font,-1);
            if(txt == null){
                txt = new char[][] {};
            }
            if(width!= getWidth() || height!= getHeight() || needsFullRepaint || !Platform.isLowMemory()){
                g.setColor(0xeef1f4);
                g.fillRect(0, 0, width, height);
                // 屏幕高度小于 220 时不显示顶部图标
                boolean advancedFix = (height<220);
                if(topImage==null){
                    topImage=TextUtil.loadPng("30");
                }
                if(bottomImage==null){
                    bottomImage=TextUtil.loadPng("29");
                }
                int fTop=advancedFix?0:topImage.getHeight(),fBottom=bottomImage.getHeight();

                int contentHeight = fTop + fBottom  + lineHeight*Math.max(1,txt.length) + 10 ;
                // The free height is split into sixths for the gaps. Example: height 320,
                // contentHeight 200, lineHeight 20 give gap (320-200-20)/6 = 16 and offY 24+16
                // = 40.
                int gap = (height-contentHeight-lineHeight)/6;
                int offY=gap*3/2+(gap>10?gap:2);
                if(!advancedFix) {
                    g.drawImage(topImage,(width-topImage.getWidth())>>1,offY, 20);
                }
                // The next icon goes below the top icon's height plus half a gap.
                offY+=fTop+(gap>>1);
                g.drawImage(bottomImage,(width-bottomImage.getWidth())>>1,offY, 20);
                this.textTop=(offY+fBottom+gap);
                this.textAreaHeight=lineHeight*Math.max(1,txt.length) + gap;
                // The dot row starts one gap below the last text line.
                this.indicatorTop=this.textTop+this.textAreaHeight;
                this.textAreaHeight	+=10;
                if(hasBackButton()) {
                    // The cancel label is drawn right-aligned with no background, so it overlays
                    // the already cleared screen.
                    drawSoftKey(g, Messages.get(423), -1, (byte) 1);
                }

                if(Platform.isLowMemory()){
                    topImage=null;
                    bottomImage=null;
                }
                // Cleared so that, in low memory, later frames repaint only the text area, soft
                // keys and dots.
                needsFullRepaint=false;
            }
            // The left key fills the whole key row with the background colour, which wipes the
            // earlier cancel label before the right label is drawn.
            if(isRetryAvailable()){
                drawSoftKey(g, Messages.get(217), 0xeef1f4, (byte) 0);
                drawSoftKey(g, Messages.get(218), -1, (byte) 1);
            }
            g.setColor(0xeef1f4);
            // Clearing the text area each frame lets a shorter status replace a longer one without
            // leftovers.
            g.fillRect(0, this.textTop, width, this.textAreaHeight);
            g.setFont(font);
            g.setColor(0x56594c);
            int ty=this.textTop;
            for(int i =0;i<txt.length;i++){
                char[] s =txt[i];
                g.drawChars(s,0,s.length,(width-font.charsWidth(s,0,s.length))>>1,ty);
                ty+=lineHeight;
            }
            if(dotImages==null){
                dotImages=new Image[2];
                dotImages[0]=TextUtil.loadPng("31");
                dotImages[1]=TextUtil.loadPng("32");
            }
            // Five dots 15 px apart are centred as a roughly 70 px wide row; dotIndex picks the
            // one highlighted, and it advances modulo 5 on every frame.
            int dotsX=(width-70)>>1;
            for(int i=0;i<5;i++){
                if(i==dotIndex){
                    g.drawImage(dotImages[1],dotsX+i*15,indicatorTop, 20);
                }else {
                    g.drawImage(dotImages[0],dotsX+i*15,indicatorTop, 20);
                }
            }
            dotIndex=(++dotIndex)%5;
    	}catch (Throwable e) {
		}
    }

    /** setProgress：更新进度值（由外部线程调用），到 99 后不再变化 */
    public synchronized final void setProgress(int value) {
        // Once progress has reached 99, it never changes again; run relies on this to see the
        // finish.
        if(progress >= 99) return;
        progress = value;
        requestRepaint();
    }

    /** run：后台线程主循环，定期刷新进度条渲染 */
    public final void run() {
        // Mode 2 ticks once per second, which also sets the pace of the 60-to-99 percent creep in
        // paintFrame.
        long sleepTime = (mode == 2 ? 1000 : 300);
        try {
            while(true){
                Thread.sleep(sleepTime);
                if(progress==99){
                    if(mode == 3){
                        // exitMode 0 returns straight to the main canvas; any other value leaves
                        // the screen up with its two retry keys.
                        if(exitMode==0){
                            display.setCurrent(WebClient.mainCanvas);
                            App.getInstance().onShown();
                        }else{
                            // Commands are added only on command-driven devices; elsewhere
                            // paintFrame draws the two keys, because isRetryAvailable is now true.
                            if(Platform.useCommands()){
                                leftCommand=new Command(Messages.get(217), 4, 0);
                                addCommand(leftCommand);
                                rightCommand=new Command(Messages.get(218), 3, 0);
                                addCommand(rightCommand);
                            }
                        	serviceRepaints();
                        }
                        return;
                    }
                    requestRepaint();
                    // An extra sleep lets the final frame at 99 appear before the screen switches.
                    Thread.sleep(sleepTime);
                    if(display.getCurrent() != WebClient.mainCanvas){
                        display.setCurrent(WebClient.mainCanvas);
                    }
                    
                    return ;
                }
                
                requestRepaint();
            }
        } catch (Throwable e0) {
        	// On failure, this switches to the main canvas if one exists; otherwise it waits 10
        	// seconds and tries once more.
        	try {
        		if(WebClient.mainCanvas != null){
        			display.setCurrent(WebClient.mainCanvas);
                    return ;
                }
                Thread.sleep(10*1000);
                display.setCurrent(WebClient.mainCanvas);
            } catch (Exception e) {
            }
        }finally{
            // This runs on every exit path. A screen that stays up with its two soft keys keeps
            // the font and images that paintFrame draws them with.
            client.progressFinished=true;
            if(!isRetryAvailable()){
                releaseResources();
            }
            // Clearing this reference lets the client create a new progress screen next time.
            WebClient.instance.progressScreen = null;
        }
    }

    /** addProgress：百分比叠加，未到 60% 时累加，否则仅在当前值不大于增量时取增量 */
    public final void addProgress(int per){
        // Examples: percent 30 plus 20 gives 50; percent 50 plus 20 stays 50, since 50 > 20;
        // percent 10 plus 70 jumps to 70. From 60 on, paintFrame's creep takes over.
        if(percent+per<60){
            percent+=per;
        }else if(percent<= per){
            percent=per;
        }
        repaint();
        // serviceRepaints blocks until the repaint requested just above has been painted.
        serviceRepaints();
    }


    // ==================================================================================
    // 内部辅助方法：提取重复的布尔判断
    // ==================================================================================

    /**
     * 判断是否显示取消键
     */
    private boolean hasBackButton() {
        // Also decides whether the cancel label is drawn on the right soft key and whether the
        // right key or a tap cancels.
        return cancellable || mode == 1 || (mode == 3 && exitMode != 1);
    }

    /**
     * 判断是否显示双软键
     */
    private boolean isRetryAvailable() {
        // True only after a mode 3 load has finished with exitMode 1; it switches both soft keys
        // from cancel to the menu and result actions.
        return mode == 3 && progress == 99 && exitMode == 1;
    }

    /**
     * 释放资源引用，帮助 GC 回收内存
     */
    private void releaseResources() {
        // Called only from run's finally block, once the two retry keys are not needed.
        font = null;
        cancelCommand = null;
        dotImages = null;
        topImage = null;
        bottomImage = null;
    }
}
