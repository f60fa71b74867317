/*
 * Holds process-wide mutable state that screens share as public static fields, plus helpers for
 * one stored preference string, reflected bitmaps, linear layout margins and loading images from
 * file paths. The fields have no synchronisation or reset logic here, so each value lasts for the
 * process until some caller overwrites it.
 */
package com.torsazo.appstore.client2.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.View;
import android.widget.LinearLayout;

import com.torsazo.appstore.client2.api.model.bean.App;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Utils {

	public static Context mContext;
	public static int counter=0;
	public static int width=0;
	
	public static int height=0;
	//记录
	public static int position = 0;
	//标记收藏夹内部点击位置
	public static int position1 = 0;
	
    //用来记录编辑管理状态图标可见性状态，持久变量
	public static int position2 = 0;
	//改变文件装，发开应用平移动状态，持久变量
	public static int position3 = 0;
	
	public static int position5 = 0;
	public static int position6 = 0;
	//记录商品详情某item位置
	public static int positionDetail = 0;

	//记录商品详情-商品简介某item位置
		public static int positionDetail1 = 0;
		
		//记录商品详情-小编点评某item位置
		public static int positionDetail2 = 0;
		
		//监控商品详情图片点击放大效果
		public static int positionDetailpop = 0;
		
		//监控已安装是否为编辑管理状态
		public static int positionguanli = 0;
		//监控已安装item状态
		public static int positionManager = 0;
		
	public static String TAG = ""; //区分UI类是我的应用还是我的游戏

	public static int lastSize;  //记录生成视图的总个数	
	public static int maxX; //记录滚动最远高度	
	public static int lastX;  //记录第二步移动的位置	
	public static int count;    //计数用滚动，仅用于展示时计算Y轴偏移长度		
	public static boolean isDown=false; //监控key_down和key_up用
	public static int tagM=0;      //记录用户是否已经执行过删除操作
	public static int count_update=0;	//用来记录批量更新时是第几条
	public static int isDownload = 0;   //可用来传递给App，表示是否处于已经下载完的List，1：下载完的APP，0：下载列表中的APP，2：正在下载的APP。
 public static long dmsItemId = 0;   //商品id，唯一
 public static int possibleUpdate = 0;  //有可能可更新的列表

 public static String currentNavId = ""; //记录目前的导航ID
 public static String lastNavId = "";  //记录上次的导航ID
 public static int style = 0; //记录点击一级导航跳二级导航时二级导航的css格式
 public static int i = 0;  //将对应导航ID的改变onStartId，从而改变对应二级导航按钮的GONE和RIGHT
 public static int onStartId = 0;//当点击一级导航的切换按钮的时候，把对应一级导航的名字以A,B,C,D,E的形式传递到二级导航栏页面
 public static String content = "";//将对应导航ID的改变onStartId，从而改变对应二级导航按钮的GONE和RIGHT的缓存字符
 public static int tagint=0;//用来标识完成页面imageTest
 public static int TAGCHOOSE=0;//用来标识女士/儿童页面的点击
public static int intTitle =0;
public static String nametag = "";
public static List list = new ArrayList();
public static String strName = "";
public static String strIntentTag = "";

public static int FlipperId = 0;

public static List<App> mPossibleUpdate = new LinkedList<App>();

public static String TAGRENDERANDASS = "NULL";

public static long deviceID = 0; 

public static String PATH_NUMBER = "yysd002120130718";//发布渠道号

	/**
	 * Overwrites the single "suma" entry in the private "torsazo11" preferences file, which
	 * display reads back. commit writes synchronously and its result is ignored.
	 */
	public static void save(Context context,String suma){
	    //步骤1：创建一个SharedPreferences对象
	        SharedPreferences sharedPreferences= context.getSharedPreferences("torsazo11",
	                Context.MODE_PRIVATE);
	        //步骤2： 实例化SharedPreferences.Editor对象
	        SharedPreferences.Editor editor = sharedPreferences.edit();
	        //步骤3：将获取过来的值放入文件                                                                                      
	        editor.putString("suma", suma);
	        //步骤4：提交                                                                  
	        editor.commit();
	    }
    /**
     * 读取数据
     */
    public static String display(Context context){
        // Reads the value that save writes, or an empty string when nothing has been stored yet.
        SharedPreferences preferences = context.getSharedPreferences("torsazo11", 
                Context.MODE_PRIVATE);
        //步骤2：获取文件中的值                                                                      
        String suma = preferences.getString("suma", "");
        return suma;
    }
    /**
     * 创建带倒影效果的图片
     * @param originalImage
     * @return
     */
    public static Bitmap createReflectedImage(Bitmap originalImage) {       
        // For a 100x200 source the reflection is the lower 100 rows mirrored, and the result is
        // 100x300 with the reflection drawn from y = 201, so its last row falls outside the bitmap
        // and is clipped.
        final int reflectionGap = 1;
        int width = originalImage.getWidth();       
        int height = originalImage.getHeight();        	          
        Matrix matrix = new Matrix();
        // A y scale of -1 flips the copied strip top to bottom.
        matrix.preScale(1, -1);        
        //截取原图片的下部分区域，大小为原图的1/2，翻转在生成一个新的图片        
        Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0,          
                height / 2, width, height / 2, matrix, false);        
        //创建一个新的Bitmap对象，而此对象的大小为原图的宽，原图的高加上这部分倒影的高        
        Bitmap finalReflection = Bitmap.createBitmap(width, (height + height         
                / 2), Bitmap.Config.ARGB_8888);    
        //利用画布将原图和倒影图写到finalReflection中       
        Canvas canvas = new Canvas(finalReflection);    
        // The original fills rows 0 to height-1 unchanged; the gap row at y = height stays
        // transparent because a new ARGB_8888 bitmap starts cleared.
        canvas.drawBitmap(originalImage, 0, 0, null);     
        canvas.drawBitmap(reflectionImage, 0, height + reflectionGap,         
                null);   
        //定义画笔        
        Paint shaderPaint = new Paint();   
        //利用LinearGradient作为着色器        
        LinearGradient shader = new LinearGradient(0,         
                originalImage.getHeight(), 0, finalReflection.getHeight()         
                        + reflectionGap,  1895825407,16777215, 
                Shader.TileMode.MIRROR);        
        shaderPaint.setShader(shader);        
        // DST_IN keeps the pixels already drawn but multiplies their alpha by the gradient's
        // alpha, so the rectangle changes only the reflection's transparency from just below the
        // original downward, and the original image above it is left as drawn.
        shaderPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN)); 
        //绘制阴影     
        canvas.drawRect(0, height + reflectionGap, width,                 
                finalReflection.getHeight(), shaderPaint);             
        return finalReflection;        
    }
    
    
    /**
     * 设置线性布局的LayoutParams
     * 
     * @param localView
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    public static void setLayoutLp(View localView,int left,int top,int right,int bottom){
      // Any earlier layout params of the view are replaced: width fills the parent, height wraps
      // the content, and margins are in pixels.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                      LinearLayout.LayoutParams.WRAP_CONTENT);
      lp.setMargins(left, top, right, bottom);
      localView.setLayoutParams(lp);
    }
    
    /**
     * 加载本地图片
     * @param url
     * @return
     */
    public static Bitmap getLoacalBitmap(String url) {
         // Returns null when the file cannot be opened or read; BitmapFactory.decodeStream can
         // also return null for data it cannot decode, so callers must check the result.
         try {
              FileInputStream fis = new FileInputStream(url);
              Bitmap bitmap = BitmapFactory.decodeStream(fis);  ///把流转化为Bitmap图片
              fis.close();
              return bitmap;
         } catch (IOException e){
              e.printStackTrace();
              return null;
         }
    } 
}
