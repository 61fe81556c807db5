package com.zenvovio.easynavigation;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Holds up to ten saved places, persisted as one JSON string under key "favor" in the "favorites"
 * preferences. The hosting activity must implement SavedInterface.
 */
public class SavedFragment extends Fragment implements FavorFilter.FavorFilterListener, FavorActionListener {

    //Başla Tanımlamalar -----------------------------------------------------------------------------------------------------------------------------------

    //Favoriler yazısını gösteren view
    private TextView countText;

    //Favori kayıtlarının listesi
    ArrayList<FavoriteItem> favorites=new ArrayList<FavoriteItem>();

    //Favorilerde arama yapılan görünüm
    SearchView searchView;

    //RecyclerView ı ekleyeceğimiz nesne
    RecyclerView recyclerView;

    //RecyclerView ı besleyecek olan adapter
    FavorAdapter adapter;

    //Görünümlerin sürüklenerek yerlerini değiştirebilmek için
    ItemTouchHelper itemTouchHelper;

    //Favoriye kaydedilecek elemanın içeriğinin tutulduğu değişkenlerdir
    private static String pendingTitle="";
    /**
     * These fields are static, so every instance of this fragment shares them. onCreateView clears
     * them again.
     */
    private static String pendingLatLon="";

    private SavedInterface listener;



    //Başla onCreate() metodu-----------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {

        //Üstteki sınıfın metodunu çalıştırır
        super.onCreate(savedInstanceState);

        //Gelen favoriye kaydedilecek içeriği al String içeriği içinde bu değişkenlere atar
        if(getArguments()!=null){
            // A key missing from the arguments leaves null here. onCreateView then calls equals on
            // pendingLatLon.
            pendingTitle=getArguments().getString("title");
            pendingLatLon=getArguments().getString("latlon");
        }
    }
    //Son onCreate() metodu-----------------------------------------------------------------------------------------------------------------------------------



    //Başla onCreateView() metodu-----------------------------------------------------------------------------------------------------------------------------------

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Ekranda görülecek olan yapıyı oluşturulan yapıya çevir
        View view = inflater.inflate(R.layout.fragment_saved, container, false);

        //Görünümleri tanımla
        recyclerView = view.findViewById(R.id.recyclerView);
        // countText and searchView must be found before loadFavorites, which sets the search
        // listener.
        countText = view.findViewById(R.id.txtSavedCount);
        searchView = view.findViewById(R.id.searchView);

        //Tercihlerden favorileri yükler ve listeye atar
        loadFavorites();

        //Favoriye kaydedilecek içeriği sıfırlar
        if(!pendingLatLon.equals("")){
            // A place handed in the arguments is saved on top of the loaded list. saveFavorite
            // also leaves its place here, so the values are cleared once the view is built, and a
            // later view creation does not see them again.
            if(getArguments()!=null) saveFavorite(pendingTitle,pendingLatLon);
            pendingTitle="";
            pendingLatLon="";
        }

        //Favori yazılı yerdeki bir rakamı ekleyerek kaç kayıt olduğu bilgisini görüntüler
        countText.setText(favorites.size()+"");

        //Son onCreateView() metodu-----------------------------------------------------------------------------------------------------------------------------------

        //Görüntüyü çalışma alanına gönderir
        return view;
    }




    //Başla loadFavorites() metodu-----------------------------------------------------------------------------------------------------------------------------------

    //Favorileri Ayarlardan cekip Listele
    private void loadFavorites() {

        //Favoriler tercihlerde ek anahtarına sahip olduğundan bu bölüm kullanılarak favoriler çekilir, dize olarak gelir
        String favoritesJson = AppUtils.getInstance().getPreference(getContext(), "favorites", "favor");

        //Eğer ki favori yoksa bundan dolayı tercihlerde bir şey yoksa
        if(favoritesJson.equals("")){

            //İki denemelik favori ekleniyor.
            favorites.add(new FavoriteItem("Sultanahmet","41.0066534,28.9761747"));
            // getPreference returns "" when the key is missing, so this branch runs only on first
            // use. The two sample places are stored right away, so the next load finds them.
            favorites.add(new FavoriteItem("Ayasofya","41.0078078,28.9790015"));

            //Bunu yükleyip tercihleri içeren bir nesneye dizge olarak gönder
            Gson gson = new Gson();
            favoritesJson = gson.toJson(favorites);
            // The string written here is also parsed below, so both paths go through the same Gson
            // conversion.
            AppUtils.getInstance().putPreference(getContext(), "favorites", "favor", favoritesJson);
        }

        //Gelen JSON metni bir liste olarak dizgiden objeye dönüştürür.
        favorites = new Gson()
                .fromJson(favoritesJson, new TypeToken<ArrayList<FavoriteItem>>() {}.getType());

        //Eğer 10 değerinden fazlaysa bu değerin dışındakileri siler
        int count=favorites.size();
        // Keeps the first ten entries and drops the rest from the end. This happens only in
        // memory; the stored JSON is rewritten by the next save, move, rename or delete.
        while(count>10){
            favorites.remove(count-1);
            count=favorites.size();
        }

        //Listeyi gösterecek adapter oluşturulur
        adapter = new FavorAdapter(getContext(), favorites,this);

        //İçeriği yukarı aşağı sürüklenerek yerlerini değiştirebilmek için
        FavorTouchCallback callback = new FavorTouchCallback(adapter);

        //ItemTouchHelper bir çeşit manager orijinal yapısını değiştirmeden sürükleme olayını yapan bir sınıf
        itemTouchHelper = new ItemTouchHelper(callback);

        //RecyclerView'e bağlıyoruz
        itemTouchHelper.attachToRecyclerView(recyclerView);

        //RecyclerView Adapter'ini atıyoruz
        recyclerView.setAdapter(adapter);

        //Arama kutusuna dinleyici atar
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(final String text) {

                // Each changed text goes to the adapter's filter. The filter then reports the
                // visible row count back through the adapter.
                adapter.getFilter().filter(text);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }
        });

        //Son loadFavorites() metodu-----------------------------------------------------------------------------------------------------------------------------------
    }





    //Başla onStartDrag() metodu-----------------------------------------------------------------------------------------------------------------------------------

    //Görünüm gezdirilirken çalışan yer, RecyclerView bağlantısı için
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Uses the helper made by the latest loadFavorites or saveFavorite call. It is set before
        // any row exists that could be dragged.
        itemTouchHelper.startDrag(viewHolder);
    }

    //Son onStartDrag() metodu-----------------------------------------------------------------------------------------------------------------------------------





    //Başla updateCount() metodu-----------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void updateCount(int count) {
        countText.setText(count+"");
    }


    //Son updateCount() metodu-----------------------------------------------------------------------------------------------------------------------------------


    @Override
    public void onCountChanged(int count) {
        // Shows the same number as updateCount. The filter callback and the row actions both end
        // up in this text view.
        countText.setText(count+"");
    }




    //Başla startNavigation() metodu-----------------------------------------------------------------------------------------------------------------------------------

    //Bağlı aktivitedeki startNavigation() metodunu çalıştırır
    @Override
    public void startNavigation(String title, String latlon, String whichtab) {
        listener.onNavigate(title,latlon,whichtab);
    }

    //Son startNavigation() metodu-----------------------------------------------------------------------------------------------------------------------------------




    //Başla showOnMap()------------------------------------------------------------------------------------------


    @Override
    public void showOnMap(String title, String latlon, String whichtab) {
        // The geoUrl is empty and getsource_local is false for places opened from this list.
        listener.showOnMap(title,latlon,"",whichtab,false);
    }


    //Son showOnMap()------------------------------------------------------------------------------------------




    //Başla onAttach() metodu-----------------------------------------------------------------------------------------------------------------------------------

    //Dinleyiciyi oluşturacak yapı
    @Override
    public void onAttach(Context context) {

        //Üstteki sınıfın onAttach() metodunu çalıştırır
        super.onAttach(context);

        //Ekrandan gelen nesne bir dinleyici mi? Değilse hata fırlatır
        if (context instanceof SavedInterface) {
            // The cast is checked first. Any other host fails fast with a RuntimeException instead
            // of failing later on a null listener.
            listener = (SavedInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement SavedInterface");
        }
    }


    @Override
    public void onDetach() {

        //Üstteki sınıfın onDetach() metodunu çalıştırır
        super.onDetach();
        // From here on, startNavigation and showOnMap need a new onAttach before they can reach
        // the activity.
        listener = null;
    }


    //Son onAttach() metodu-----------------------------------------------------------------------------------------------------------------------------------




    //Başla saveFavorite() metodu-----------------------------------------------------------------------------------------------------------------------------------

    //Dışarıdan gelen değeri favorilere kaydeder
    public void saveFavorite(String title, String latlon) {

        //Gelen değerden istenileni göster
        Toast.makeText(getContext(), title+"\n"+latlon,
                Toast.LENGTH_SHORT).show();

        //Favoriye kaydedilecek içeriği al String içeriği bu değişkenlere atar
        pendingTitle=title;
        // Trimming at ten or more, then inserting, keeps the total at most ten. For example, 10
        // stored becomes 9, then 10 with the new place on top and the last one dropped.
        pendingLatLon=latlon;

        //Hata oluşursa yakalanıp yazdırılır
        try{

            //Favorileri yükler, kayıtları içeren değişkeni alırız
            String favoritesJson = AppUtils
                    .getInstance().getPreference(getContext(), "favorites", "favor");

            //Gelen JSON metni bir liste olarak dizgiden objeye dönüştürür.
            favorites = new Gson()
                    .fromJson(favoritesJson, new TypeToken<ArrayList<FavoriteItem>>() {}.getType());

            //10 veya daha fazla kayıt varsa sondan silinir
            int count=favorites.size();
            while(count>=10){
                favorites.remove(count-1);
                count=favorites.size();
            }

            //Parametreden gelen yerleri 0. indekse koy, yani en üstteki ilkmiş gibi
            favorites.add(0, new FavoriteItem(title,latlon));

            //Listeyi dizgiye çevir ve ayarlar dosyasına yaz
            favoritesJson = new Gson().toJson(favorites);
            // The list is written back before the adapter is rebuilt, so a reload shows the new
            // place on top.
            AppUtils.getInstance().putPreference(getContext(), "favorites", "favor", favoritesJson);


            //Adapter'i yeniden oluştur
            adapter = new FavorAdapter(getContext(), favorites,this);
            FavorTouchCallback callback = new FavorTouchCallback(adapter);
            itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(recyclerView);
            // A new adapter and drag helper replace the old ones, so the filter and drag state
            // start fresh on the new list.
            recyclerView.setAdapter(adapter);


            updateCount(favorites.size());


        }catch (Exception e){
            // Any failure while reading, parsing or writing ends here; the list and count then
            // stay as they were.
            e.printStackTrace();
        }
    }

    //Son saveFavorite() metodu-----------------------------------------------------------------------------------------------------------------------------------



    //Fragment'in bağlandığı aktivitenin uygulaması gereken arayüz
    public interface SavedInterface {
        /**
         * Called from showOnMap with an empty geoUrl and false. Only the activity gives meaning to
         * these extra values.
         */
        void showOnMap(String title, String latlon, String geoUrl, String whichtab, boolean getsource_local);

        void onNavigate(String title, String latlon, String whichtab);
    }

}
