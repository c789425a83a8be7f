/*
 * Root pane for an undecorated, transparent stage. It draws its own title bar (a gradient strip, a
 * title bound to the title property, a top-menu slot, and minimize, maximize and close buttons)
 * above a content pane that stacks pages. The constructor must run before the stage is shown,
 * because it sets the stage style. Window state lives in maximized, originalBox and btnMax's text
 * and tooltip, and maximize toggles all three together while adding or removing DragUtils drag and
 * resize handlers. setSize positions the stage and always goes through maximize, so it also
 * decides whether those handlers are installed.
 */
package com.prirarix.bridge.agent.app.ui.componenet.worbench;

import com.prirarix.bridge.agent.app.util.fx.DragUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.BoundingBox;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Workbench extends StackPane {

    private static final Logger LOGGER = LoggerFactory.getLogger(Workbench.class);

    /**
     * Compared with the click count, so only a count of exactly 2 toggles maximize, and a third
     * rapid click does not toggle it back.
     */
    private static final int DOUBLE_CLICK = 2;

    /**
     * 主舞台视图容器
     */
    private VBox primaryVbox = new VBox();
    /**
     * Holds the gradient strip and the button row, and the focus listener brings it to the front
     * when the stage gains focus.
     */
    private VBox headVbox;
    /**
     * 主舞台顶部区域
     */
    private StackPane headPane;
    /**
     * 主舞台顶部区域遮罩层
     */
    private VBox maskVbox;
    /**
     * 主舞台内容区域
     */
    private StackPane contentPane = new StackPane();
    /**
     * 缓存顶部按钮区域的容器
     **/
    private HBox buttonsContainer;

    /**
     * Receives the nodes passed to addTopMenu and sits between the growing title area and the
     * window buttons.
     */
    private HBox topMenuContainer;

    /**
     * Flipped at the end of every maximize call. True means the stage fills the screen's visual
     * bounds and has no drag or resize handlers.
     */
    private boolean maximized = false;

    /**
     * Saved only when maximizing and read and cleared when restoring, so a restore needs an
     * earlier maximize to have filled it.
     */
    private BoundingBox originalBox;
    private BoundingBox maximizedBox;

    /** 最大化按钮 **/
    private Button btnMax;

    /** 关闭按钮 **/
    private Button btnClose;

    /** 最小化按钮 **/
    private Button btnMin;

    private Stage primaryStage;

    /** 标签标题 **/
    private StringProperty title = new SimpleStringProperty();

    /**
     * Bound to title, so setTitle changes the displayed text without touching this node.
     */
    private Text titleText;

    private Node graphic;

    private HBox graphicContainer;

    public Workbench(Stage primaryStage) {
        this(primaryStage,"");
    }

    /**
     * Building the UI here means the stage style is set during construction.
     */
    public Workbench(Stage primaryStage, String title) {
        this.primaryStage = primaryStage;
        this.title.set(title);
        initUi();
    }

    public void initUi() {
        //整个UI透明
        setStyle("-fx-background-color: transparent !important;");
        getStyleClass().addAll("rfx-decorator-root", "shadow1");

        // JavaFX accepts initStyle only before the stage is first shown.
        primaryStage.initStyle(StageStyle.TRANSPARENT);

        primaryVbox.getStyleClass().addAll("rfx-decorator");
        primaryVbox.getStylesheets().add(Workbench.class.getResource("/css/workbench.css").toExternalForm());
        getChildren().add(primaryVbox);


        //顶部 operatorPane
        initButtons();
        // All three flags are true, so both minimize and maximize buttons appear and the
        // double-click handler is installed.
        initContainers(true, true, true);
    }

    /**
     * Must run before initContainers, which places these button fields into the title row.
     */
    private void initButtons() {
        btnClose = new Button("\uf00d");
        btnClose.getStyleClass().setAll("btn-close", "font-awesome");
        btnClose.setCursor(Cursor.HAND);
        btnClose.setAlignment(Pos.CENTER);
        btnClose.setTranslateY(-5);
        // Firing a close-request event, rather than closing directly, lets the stage's
        // close-request handlers run and consume it.
        btnClose.setOnAction(event -> primaryStage.fireEvent(new WindowEvent(primaryStage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        btnClose.setTooltip(new Tooltip("关闭"));

        btnMin = new Button("\uf2d1"  + " ");
        btnMin.getStyleClass().setAll("btn-min", "font-awesome");
        btnMin.setCursor(Cursor.HAND);
        btnMin.setAlignment(Pos.CENTER);
        btnMin.setOnAction(event -> primaryStage.setIconified(true));
        btnMin.setTooltip(new Tooltip("最小化"));

        btnMax = new Button("\uf2d0");
        btnMax.getStyleClass().setAll("btn-max", "font-awesome");
        btnMax.setCursor(Cursor.HAND);
        btnMax.setAlignment(Pos.CENTER);
        btnMax.setOnAction(event -> maximize());
    }

    private void maximize(){
        if(!maximized){
            // The current bounds are saved, so restoring brings back the size the window had.
            originalBox = new BoundingBox(primaryStage.getX(), primaryStage.getY(),
                    primaryStage.getWidth(),
                    primaryStage.getHeight());

            // The first screen that overlaps the stage is used. If the stage overlaps no screen,
            // the list is empty and get(0) throws.
            Screen screen = Screen.getScreensForRectangle(primaryStage.getX(), primaryStage.getY(),
                    primaryStage.getWidth(),
                    primaryStage.getHeight()).get(0);
            Rectangle2D bounds = screen.getVisualBounds();
            maximizedBox = new BoundingBox(bounds.getMinX(), bounds.getMinY(),
                    bounds.getWidth(),
                    bounds.getHeight());

            primaryStage.setX(maximizedBox.getMinX());
            primaryStage.setY(maximizedBox.getMinY());
            primaryStage.setWidth(maximizedBox.getWidth());
            primaryStage.setHeight(maximizedBox.getHeight());

            btnMax.setTooltip(new Tooltip("还原"));
            btnMax.setText("\uf2d2");
            // Padding drops to 0 while maximized. Restore puts 10 back, and setSize adds 20 to
            // each dimension to cover 10 on both sides.
            setPadding(new Insets(0));

            // While maximized, the title bar no longer drags the window and the content pane no
            // longer resizes it.
            DragUtils.removeDragFunction(primaryStage, headPane);
            DragUtils.removeResizeFunction(contentPane);
        } else {
            primaryStage.setX(originalBox.getMinX());
            primaryStage.setY(originalBox.getMinY());
            primaryStage.setWidth(originalBox.getWidth());
            primaryStage.setHeight(originalBox.getHeight());
            originalBox = null;

            btnMax.setTooltip(new Tooltip("最大化"));
            btnMax.setText("\uf2d0");

            setPadding(new Insets(10));

            DragUtils.addDragFunction(primaryStage, headPane);
            // Handlers are reattached on restore, with the resize call given the argument 15.
            DragUtils.addResizeFunction(primaryStage, contentPane, 15);
        }

        maximized = !maximized;
    }

    /**
     * The title container gets Hgrow ALWAYS, which pushes the top menu and the window buttons to
     * the right. The buttons are added in the order minimize, maximize, close.
     */
    private void initContainers(boolean fullScreen, boolean max, boolean min) {
        buttonsContainer = new HBox();
        buttonsContainer.getStyleClass().add("rfx-decorator-buttons-container");
        buttonsContainer.setAlignment(Pos.CENTER_RIGHT);
        buttonsContainer.setMinWidth(180);

        titleText = new Text();
        titleText.getStyleClass().addAll("rfx-decorator-text", "ya-hei-bold");
        titleText.textProperty().bind(title);

        graphicContainer = new HBox();
        graphicContainer.setPickOnBounds(false);
        graphicContainer.setAlignment(Pos.CENTER_LEFT);
        graphicContainer.getChildren().setAll(titleText);
        graphicContainer.getStyleClass().add("rfx-decorator-title-container");

        HBox.setHgrow(graphicContainer, Priority.ALWAYS);
        buttonsContainer.getChildren().setAll(graphicContainer);

        topMenuContainer = new HBox();
        topMenuContainer.getStyleClass().add("top-menu-container");
        buttonsContainer.getChildren().add(topMenuContainer);

        List<Button> btns = new ArrayList<>(10);

        if(min){
            btns.add(btnMin);
        }

        if (max) {
            btns.add(btnMax);
            // A double click anywhere on the row, including the title area, fires btnMax.
            // Button.fire does nothing while the button is disabled, so this is also blocked when
            // setSize disables btnMax.
            buttonsContainer.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
                if(event.getClickCount() == DOUBLE_CLICK) {
                    btnMax.fire();
                }
            });
        }



        btns.add(btnClose);

        buttonsContainer.getChildren().addAll(btns);

        contentPane.getStyleClass().add("data-pane");
        // A minimum size of zero lets the content shrink with the window instead of holding the
        // stage at its content's minimum.
        contentPane.setMinSize(0, 0);
        contentPane.setAlignment(Pos.CENTER);
        // The content takes all height left below the title bar.
        VBox.setVgrow(contentPane, Priority.ALWAYS);

        headPane = new StackPane();
        headPane.getStyleClass().add("top-pane");

        headVbox = new VBox();

        // A fixed 5-pixel strip across the top of the title bar.
        HBox headColorHbox = new HBox();
        headColorHbox.setOpacity(1);
        headColorHbox.setMinHeight(5);
        headColorHbox.setMaxHeight(5);
        headColorHbox.setMinWidth(100);
        headColorHbox.setStyle("-fx-background-color:linear-gradient(to right, #E39197, #E39197, #FD987F, #FD987F,#F1A3A5)");
        headVbox.getChildren().addAll(headColorHbox,buttonsContainer);

        headPane.getChildren().add(headVbox);

        // A half-transparent overlay on the header. It is added after headVbox, so it starts on
        // top until the stage first gains focus.
        maskVbox = new VBox();
        maskVbox.setStyle("-fx-background-color: #FAF8F8");
        maskVbox.setOpacity(0.5);
        headPane.getChildren().add(maskVbox);


        // Focus gain raises the header and focus loss raises the overlay, which dims the title bar
        // of an inactive window.
        primaryStage.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                headVbox.toFront();
            } else {
                maskVbox.toFront();
            }
        });

        // Header first and content second, so the VBox lays them out top to bottom.
        primaryVbox.getChildren().addAll(headPane, contentPane);
    }


    /**
     * The branches are picked against the primary screen's visual bounds. Example: on 1920x1040
     * with 1000x700, minimum 800x600, the padded size 1020x720 fits, so the stage goes to x=450,
     * y=160. maximize is then called, maximized is set true, and maximize is called again, which
     * restores to exactly that box and installs drag and resize. Each branch toggles through
     * maximize, so the result assumes maximized is false on entry, as after construction.
     */
    public void setSize(double width,double height,double minWidth,double minHeight){
        primaryVbox.setMinSize(minWidth,minHeight);
        primaryVbox.setPrefSize(width,height);

        /** 固定屏幕中间显示 */
        width = width + 20;
        height = height + 20;
        Rectangle2D primScreenBounds = Screen.getPrimary().getVisualBounds();
        double pcWidth = primScreenBounds.getWidth();
        double pcHeight = primScreenBounds.getHeight();
        // The screen cannot hold even the minimum size, so the stage is pinned to the full screen,
        // btnMax is disabled, and the window stays maximized.
        if(pcWidth <= minWidth || pcHeight <= minHeight) {
            //最大化显示
            primaryStage.setX(0);
            primaryStage.setY(0);
            primaryStage.setMinWidth(pcWidth);
            primaryStage.setMinHeight(pcHeight);
            primaryStage.setMaxWidth(pcWidth);
            primaryStage.setMaxHeight(pcHeight);
            primaryStage.setWidth(pcWidth);
            primaryStage.setHeight(pcHeight);
            btnMax.setDisable(true);
            maximize();
        } else if(pcWidth <= width || pcHeight <= height) {
            primaryStage.setX(pcWidth/2 - minWidth/2);
            primaryStage.setY(pcHeight/2 - minHeight/2);
            primaryStage.setMinWidth(minWidth);
            primaryStage.setMinHeight(minHeight);
            primaryStage.setMaxWidth(pcWidth);
            primaryStage.setMaxHeight(pcHeight);
            primaryStage.setWidth(pcWidth);
            primaryStage.setHeight(pcHeight);
            maximize();
        } else {
            primaryStage.setX(pcWidth/2 - width/2);
            primaryStage.setY(pcHeight/2 - height/2);
            primaryStage.setMinWidth(width);
            primaryStage.setMinHeight(height);
            primaryStage.setWidth(width);
            primaryStage.setHeight(height);
            primaryStage.setMaxWidth(pcWidth);
            primaryStage.setMaxHeight(pcHeight);

            maximize();
            maximized = true;
            maximize();
        }
    }

    /**
     * Pages stack up, the last child being the visible one, and earlier pages stay underneath.
     */
    public void nextPage(Node page) {
        contentPane.getChildren().add(page);
        page.toFront();
    }

    public void prevPage() {
        // Removes the top page. With no pages the index is -1 and remove throws, so callers need
        // at least one page present.
        contentPane.getChildren().remove(contentPane.getChildren().size() - 1);
    }

    public void setPage(Node page) {
        // Clears the whole stack, so prevPage afterwards can go back only as far as this page.
        contentPane.getChildren().clear();
        contentPane.getChildren().add(page);
    }

    public void addTopMenu(Node node){
        // Nodes are appended in call order, to the left of the window buttons.
        topMenuContainer.getChildren().add(node);
    }

    public void setTitle(String title){
        this.title.set(title);
    }

}
