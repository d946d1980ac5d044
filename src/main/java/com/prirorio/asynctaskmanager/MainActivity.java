/*
 * Runs a crossword-word search screen. The user types a pattern in which dots and asterisks stand
 * for unknown letters, optionally followed by a definition in parentheses. Proverka validates the
 * input through checktext and builds the query URL, and onSearchButtonClick passes it with pageUrl
 * to AsyncTaskManager to run a Task. onTaskComplete stores the finished task in mTask, updates the
 * found count and shows the connection-error row, the nothing-found row or the result list. Razmer
 * and ssilka split the list into result rows and trailing page-link rows, so a tap past the
 * results loads another page.
 */
package com.prirorio.asynctaskmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.prirorio.asynctaskmanager.core.AsyncTaskManager;
import com.prirorio.asynctaskmanager.core.OnTaskCompleteListener;
import com.prirorio.asynctaskmanager.core.Task;
import com.prirorio.crosssolv.R;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity implements OnTaskCompleteListener {
	/**
	 * Last completed task; it stays null until onTaskComplete runs, so Naydeno and PrintTView are
	 * only reached from there.
	 */
	private Task mTask;
	private AsyncTaskManager mAsyncTaskManager;
    public String searchUrl;
    /**
     * Page link sent with the next search, where "0" means the first page; a page-link tap sets it
     * and each completed task resets it.
     */
    public String pageUrl="0";
    /**
     * List position of the first page-link row; onTaskComplete recomputes it, and Help, No and
     * NoNet reset it to 20.
     */
    int Razmer = 20;
    /**
     * While true, the help example rows start searches when tapped; each search clears it.
     */
    public boolean Help = true;
    /**
     * Rows behind the current adapter, used for long-press copying; Help and NoNet leave it null.
     */
    ArrayList<HashMap<String, Object>> rows = null;
    /**
     * Drawable resource ids set in onCreate and handed to every Task through setupTask.
     */
    public Object pic; 
    public Object nopic; 
	private AdView adView; 
	/**
	 * Page links from the last task, indexed by list position minus Razmer.
	 */
	String[] ssilka;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// onOptionsItemSelected recognises the items by these same titles, so both places must
		// change together.
		menu.add("Помощь");
		menu.add("О программе");
		return super.onCreateOptionsMenu(menu);
		}
	
	 public boolean onOptionsItemSelected(MenuItem item){
		 if (item.getTitle()=="Помощь") Help(); 
		 if (item.getTitle()=="О программе") About(); 
		 return super.onOptionsItemSelected(item);
	 }
	
	/**
	 * Shows the usage hints as plain rows and returns the screen to its start state: help mode on,
	 * found count zero and nothing to copy. pageUrl is left as it is.
	 */
	public void Help(){
		
	    ListView lV = findViewById(R.id.listViewData);
	    
          String[] mStrings = {
     		   "Для поиска введите слово, но вместо неизвестных букв впишите точки."+"\"*\""+"заменяет несколько точек", "Например: А.Б.З", "Также вы можете искать среди определений, для этого нужно указать искомое слово в скобках.", "Например: (ягода)", "Или все сразу", "А.Б.З(ягода)", "Не забывайте, для работы программы необходимо интернет соединение"};
            
       ArrayAdapter<String> adapter = new ArrayAdapter<String>(
       this,
       R.layout.my_list_item,
       mStrings);
       
          lV.setAdapter(adapter);
          Razmer = 20;
   	      Help=true;
   	      TextView Naydeno = findViewById(R.id.Naydeno);
   	      Naydeno.setText("Всего найдено: 0");
 	       rows = null;
	}
	
	/**
	 * Opens a dialog built from custom_dialog with the app icon; the neutral button opens the
	 * app's store page through a VIEW intent.
	 */
	public void About(){
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_dialog,
		                               findViewById(R.id.toast_layout));

		ImageView image = layout.findViewById(R.id.image);
		image.setImageResource(R.drawable.icon);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			// Empty handler; AlertDialog buttons dismiss the dialog by themselves.
			public void onClick(DialogInterface dialog, int which) {
				
	          						}
	          });
		builder.setNeutralButton("Оценить", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent( "android.intent.action.VIEW", 
	                   		Uri.parse("market://details?id=com.prirorio.crosssolv")); 
	                   startActivity(i);  
	          						}
	          });

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		
	}	
		// Copies the word of the long-pressed row to the clipboard
		public void OnLClick(int i) {
		// Help() and NoNet() set rows to null, so long-pressing help or error rows copies nothing.
		if (rows!=null) {
			ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(rows.get(i).get("Word").toString());
			Toast toast = Toast.makeText(getApplicationContext(), "сохранено",   Toast.LENGTH_SHORT);
			toast.show(); 
			Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(30);  
		}
		
	   }
	
		/**
		 * Shows a single nothing-found row and resets paging so the next search starts at the
		 * first page; rows is not touched.
		 */
		public void No(){
			
		       ListView lV = findViewById(R.id.listViewData);
		       
	          String[] mStrings = {
	     		   "По вашему запросу ничего не найдено"};
	            
	       ArrayAdapter<String> adapter = new ArrayAdapter<String>(
	       this,
	       R.layout.my_list_item,
	       mStrings);
	       
	          lV.setAdapter(adapter);
	         Razmer = 20;
	  	      pageUrl = "0";
		}
		
		/**
		 * Shows a connection-error row with an icon through the same layout and keys as
		 * PrintTView, resets paging and reattaches the Enter-key listener.
		 */
		public void NoNet(){
			
		       ListView lV = findViewById(R.id.listViewData);
		       

		       String Word = "Word";
		       String Value = "Value";
			rows = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> hm;
           hm = new HashMap<String, Object>();		
           hm.put(Word, "Не удалось установить соединение с сервером.");     
           hm.put(Value, "Убедитесь, что у вашего устройства есть сигнал и подключение для передачи данных");
           hm.put("iconfromraw", R.drawable.disconnected2);
           rows.add(hm);
           
           SimpleAdapter adapter = new SimpleAdapter(this, rows, R.layout.list,
                   new String [] {Word, Value , "iconfromraw"},
                   new int[] {R.id.text1, R.id.text2, R.id.img}
                   );
           lV.setAdapter(adapter);
			
	         Razmer = 20;
	  	      pageUrl = "0";
	  	      KeyReader();
	       	 	// Cleared after the adapter is built so a long press on the error row copies
	       	 	// nothing; the adapter keeps its own reference to the list.
	       	 	rows=null;
		}
		
	/**
	 * Writes the task's count into the counter. "R" leaves the text unchanged, and "IO" runs
	 * second so it overrides the first line with zero.
	 */
	public void Naydeno (){
	  	  TextView Naydeno = findViewById(R.id.Naydeno);
	  	  if (mTask.Naydeno!="R")Naydeno.setText("Всего найдено: " +mTask.Naydeno);
	  	  if (mTask.Naydeno=="IO")Naydeno.setText("Всего найдено: "+0);
	      
	}
	
    @Override 
    public void onDestroy() { 
        // The ad view is destroyed before the activity's own teardown.
        adView.destroy(); 
        super.onDestroy(); 
    }
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	    pic = R.drawable.next2; 
	    nopic = R.drawable.nonext;
		 this.adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID"); 
		 LinearLayout layout = findViewById(R.id.linearLayout); 
		 layout.addView(adView); 
		 adView.loadAd(new AdRequest());
 	mAsyncTaskManager=new AsyncTaskManager(this,this);
 	// Gets whatever onRetainNonConfigurationInstance returned before a restart; on a fresh start
 	// this is null.
 	mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
	    Help();
	    KeyReader();
	    final EditText edittext = findViewById(R.id.editText1);
		 final ListView lV = findViewById(R.id.listViewData);
       lV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	   
    	  

		@Override
          public void onItemClick(AdapterView<?> parent, View view, int position,
                  long id) {
			  
	 // In help mode the example rows start a search for that example. Positions 1, 3 and 5 are
	 // the three example rows in Help()'s mStrings, so reordering that array breaks this mapping.
			   	    	if (Help) switch (position) {
				
		 // The text is set first because Proverka reads the query from the edit field.
		 case 1:		edittext.setText("А.Б.З");
		                  					try {
		onSearchButtonClick(view);
		} catch (Exception e) {}
		
		break;
		case 3:	edittext.setText("(ягода)");
			try {
				onSearchButtonClick(view);
			} catch (Exception e) {}	

		break;
		case 5:		edittext.setText("А.Б.З(ягода)");
        try {
        onSearchButtonClick(view);
        } catch (Exception e) {}
		
		break;
	default:
		break;
}
			 // Rows after the results are page links
			 if (position >Razmer-1) try{
				// Example: a task with 25 rows and 6 links gives Razmer 20, so position 20 loads
				// ssilka[0]. In help mode Razmer is 20 and only seven rows exist, so this branch
				// never fires there; index or IO errors are swallowed.
				pageUrl =ssilka[position - Razmer]; 
				onSearchButtonClick(view);
			 } catch (Exception e) {}
          }
      });


       
       lV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
				long id) {
			OnLClick(position);
			// Consumed, so no item click follows and a page-link row opens no page.
			return true;
		}

        });
   	etdraw();
	}

    /**
     * Empties the input and adds a delete icon on its right edge that is shown only while the
     * field holds text.
     */
    public void etdraw(){
        final EditText edittext = findViewById(R.id.editText1);
        String initialText = "";
        edittext.setText(initialText);
         final Drawable x = getResources().getDrawable(R.drawable.ic_delete);
         x.setBounds(0, 0, x.getIntrinsicWidth(), x.getIntrinsicHeight());
         // initialText is empty, so the icon starts hidden.
         edittext.setCompoundDrawables(null, null, initialText.equals("") ? null : x, null);

 edittext.setOnTouchListener(new View.OnTouchListener() {

 // Clears the text when the delete icon at the right edge is tapped
 @Override
 public boolean onTouch(View v, MotionEvent event) {
 // Index 2 is the right-hand drawable; taps only count while the icon is visible.
 if (edittext.getCompoundDrawables()[2] != null) {
	
 // The hit test takes the strip from the width minus the right padding and the icon width up to
 // the edge. Returning false keeps normal touch handling such as cursor placement and the
 // keyboard.
 if (event.getAction() == MotionEvent.ACTION_UP && event.getX() > edittext.getWidth() - edittext.getPaddingRight() - x.getIntrinsicWidth()) {
 edittext.setText("");
 edittext.setCompoundDrawables(null, null, null, null);
 }
 }
 return false;
 }

 }); 

      edittext.addTextChangedListener(new TextWatcher() {

      	@Override
              public void onTextChanged(CharSequence s, int start, int before,
                      int count) {
      		
      		 // Recomputed on every edit, so the icon reappears as soon as text is typed after a
      		 // clear.
      		 edittext.setCompoundDrawables(null, null, !edittext.getText().toString().equals("") ? x : null, null);
      	}
      	
		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}
      	
      });
      
}
    
    /**
     * Makes the Enter key start a search. Each call replaces the field's single key listener with
     * an equal one, so calling it again after results or errors does not stack handlers.
     */
    public void KeyReader(){
  
	 final EditText edittext = findViewById(R.id.editText1);
   	edittext.setImeOptions(EditorInfo.IME_NULL); 
    edittext.setOnKeyListener(new View.OnKeyListener() {
    public boolean onKey(View v, int keyCode, KeyEvent event) {
         boolean handled = false;
         if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
        	 

 			try {
 				onSearchButtonClick(v);
			} catch (IOException e) {
				e.printStackTrace();
			}
    		  handled = true;
         }
         return handled;
         }
    });
    }
    
    public Boolean checktext(String site){
 	    // Input is lowercased first. The whole string must be Cyrillic а–я or ё, dots and
 	    // asterisks, optionally followed by one parenthesised part with any content. "а.б" and
 	    // "а*(ягода)" pass, Latin letters or digits outside the parentheses fail, and the empty
 	    // string passes.
 	    String regexStr = "([\\u0430-\\u044F\\u0451\\u002E\\*])*(\\(.*\\))?"; 
 	    Pattern p = Pattern.compile(regexStr);
 	    Matcher m = p.matcher(site.toLowerCase());
 	    return m.matches();
 	    
 }
    
    // Builds the search URL from the input, or returns "0" if the input is invalid
    public String Proverka() throws IOException {
    
	    ListView lV = findViewById(R.id.listViewData);
        String site1 = "0";
        EditText site = findViewById(R.id.editText1);
        String repl;
 	// On invalid input an error row replaces the list and "0" is returned, so onSearchButtonClick
 	// starts no task.
 	if (!checktext(site.getText().toString())) {
    	   String[] mStrings = {
          		   "Введенные вами данные не верны"};
          ArrayAdapter<String> adapter = new ArrayAdapter<String>(
          this,
          R.layout.my_list_item,
          mStrings);
          lV.setAdapter(adapter);
        } else  
        {
		 	site1=site.getText().toString();
		 	// Example: "а.б(ягода)" splits into "а.б" and "ягода)". The ")" is stripped and both
		 	// parts are encoded in Cp1251 as the word and definition parameters. Input without "("
		 	// yields only the word parameter, and "(ягода)" yields an empty word.
		 	String[] word = site1.split("\\(");
		 if (word.length == 2) {
		 	word[1]=word[1].replace(")", "");
		 	repl=URLEncoder.encode(word[0], "Cp1251")+"&zpro="+URLEncoder.encode(word[1], "Cp1251");
		 	} else repl=URLEncoder.encode(word[0], "Cp1251");
		    site1="http://www.krossw.ru/cgi-bin/slv_fnd2.pl?zprw="+repl;
    	 
        }
		 return site1;
    }
    
    public void onClearButtonClick(View view){
    	 final EditText edittext = findViewById(R.id.editText1);
    	   edittext.setText("");
    }
    
    /**
     * Leaves help mode, hides the soft keyboard, validates the input and starts a task only when a
     * URL was built. pageUrl is "0" unless a page-link tap set it just before.
     */
    public void onSearchButtonClick(View view) throws IOException{
    	Help=false;
        final EditText edittext = findViewById(R.id.editText1);
      	edittext.setImeOptions(EditorInfo.IME_ACTION_DONE);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
        searchUrl = Proverka();
        if (searchUrl!="0")
		mAsyncTaskManager.setupTask(new Task(getResources()),searchUrl,pageUrl,pic,nopic);
	}
    
    @Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the running task to the system across a configuration change so onCreate can
		// reattach it.
		return mAsyncTaskManager.retainTask();
	}
	
	/**
	 * Binds mTask.rows through the Word, Value and icon keys and keeps them in rows for copying;
	 * empty results leave the list as it is. It reads mTask, not the parameter.
	 */
	public void PrintTView(Task task){
	    if (!mTask.rows.isEmpty()){
	    	
	       String Word = "Word";
	       String Value = "Value";
	       rows = mTask.rows;

		    ListView lV = findViewById(R.id.listViewData);
        SimpleAdapter adapter = new SimpleAdapter(this, rows, R.layout.list,
                new String [] {Word, Value , "iconfromraw"},
                new int[] {R.id.text1, R.id.text2, R.id.img}
                );
        lV.setAdapter(adapter);
        
        adapter.notifyDataSetChanged();
       lV.setClickable(true);
       KeyReader();
        }
	}
	
	@Override
	public void onTaskComplete(Task task) {
		// A cancelled task leaves the screen and the state unchanged.
		if (!task.isCancelled()){
			
		pageUrl = "0";
	    mTask = task;
	    ssilka = mTask.ssilka;
	    Naydeno();
	    // Razmer = rows minus links plus one; for example 25 rows and 6 links give 20, the first
	    // page-link position.
	    if (!mTask.rows.isEmpty())	Razmer = mTask.rows.size() - mTask.ssilka.length + 1;
	   	// "IO" marks a connection failure and "0" a search with no match; any other count shows
	   	// the results.
	   	if (mTask.Naydeno=="IO") NoNet();
	    else 
	    if (mTask.Naydeno=="0") No();
	    else PrintTView(mTask);
		}
		
		
	}

}
