/*
 * Builds the home screen: fixed buttons open the online and local watermark tools or the payment
 * screen, and a four-column grid lists further video tools. Each local tool first lets the user
 * pick media through chooseMedia and passes only the first picked item to the next activity. The
 * purchase button sends logged-out users through quick login, and falls back to LoginActivity when
 * that fails. All wiring happens once in onFragmentFirstVisible, which must run after the view
 * exists because every lookup uses requireView.
 */
package com.lanletec.watermark.ui.frag

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.support.QuickLoginHelper
import app.common.core.ui.base.BaseFragment
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.lanletec.watermark.R
import com.lanletec.watermark.bean.HomeView
import com.lanletec.watermark.ext.chooseMedia
import com.lanletec.watermark.ext.handleLoginResp
import com.lanletec.watermark.ext.isLoggedIn
import com.lanletec.watermark.http.loginByPhone
import com.lanletec.watermark.ui.CutVideoAct
import com.lanletec.watermark.ui.LocalPicWaterActivity
import com.lanletec.watermark.ui.LocalVideoWaterAct
import com.lanletec.watermark.ui.LoginActivity
import com.lanletec.watermark.ui.OnlineVideoActivity
import com.lanletec.watermark.ui.PaymentActivity
import com.lanletec.watermark.ui.Video2GifAct
import com.lanletec.watermark.ui.VideoExtractSoundAct
import com.lanletec.watermark.ui.VideoReverseAct
import com.lanletec.watermark.ui.base.BaseRvAdapter
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity

class HomeFragment : BaseFragment() {

    /**
     * Created lazily, so the context!! in HomeAdapter's constructor is read only on first use
     * inside initRecyclerView, while the fragment is attached.
     */
    private val homeAdapter by lazy {
        HomeAdapter()
    }
    override fun getLayoutId(): Int = R.layout.frg_home

    override fun onFragmentFirstVisible() {
        //在线视频去水印
        requireView().findViewById<View>(R.id.start_online).setOnClickListener {
            getAct().startActivity<OnlineVideoActivity>()
        }
        //本地视频去水印
        requireView().findViewById<View>(R.id.start_local).setOnClickListener {
            getAct().chooseMedia {
                // Nothing opens when the picker returns null or no items; otherwise only the first
                // item is handed on under video_key.
                if (!it.isNullOrEmpty()){
                    getAct().startActivity<LocalVideoWaterAct>("video_key" to it[0])
                }
            }
        }
        //本地图片去水印
        requireView().findViewById<View>(R.id.start_local_pic).setOnClickListener {
            getAct().chooseMedia(PictureMimeType.ofImage()) {
                if (!it.isNullOrEmpty()){
                    getAct().startActivity<LocalPicWaterActivity>("" to it[0])
                }
            }
        }
        requireView().findViewById<ImageView>(R.id.start_buy).setOnClickListener {
            // A successful quick login only logs in and hides the loading indicator; it does not
            // go on to PaymentActivity, so the user has to tap again.
            if (isLoggedIn()){
                getAct().startActivity<PaymentActivity>()
            }else{
                activity?.let {
                    QuickLoginHelper.toQuickLogin(it) { success, token ->
                        if (success) {
                            getAct().showLoading("")
                            // The token from quick login is exchanged through loginByPhone, and
                            // handleLoginResp's block dismisses the loading indicator shown just
                            // before.
                            getAct().loginByPhone(token = token, block = { respData ->
                                getAct().handleLoginResp(respData) {
                                    getAct().dismissLoading()
                                }
                            })
                        } else {
                            getAct().startActivity<LoginActivity>()
                        }
                    }
                }
            }
        }
        initListeners()
        initRecyclerView()
    }

    override fun onFragmentVisibleChange(isVisible: Boolean) {
    }
    private fun initListeners(){

    }

    private fun initRecyclerView(){
        // Four columns fit the four tools defined below in a single row.
        val layoutManager= GridLayoutManager(activity,4)
        requireView().findViewById<RecyclerView>(R.id.recylerview).apply {
            this.layoutManager=layoutManager
            adapter=homeAdapter
        }
        val titles = resources.getStringArray(R.array.home_view_title)
        // Icons are matched to home_view_title by index, so the string array must have at most
        // four entries in this order or imgs[index] throws; the same order fixes the positions
        // used by openToolByPosition.
        val imgs = arrayOf(
                R.drawable.icon_video_cut, R.drawable.icon_video_voice,
                R.drawable.icon_video_reverse, R.drawable.icon_video_gif
        )
        val tempList:MutableList<HomeView> = arrayListOf()
        titles.forEachIndexed { index, title ->
            tempList.add(HomeView(title, imgs[index]))
        }
        homeAdapter.setItems(tempList)
        // Nested scrolling is turned off so the grid does not run its own nested scrolling inside
        // the parent layout.
        requireView().findViewById<RecyclerView>(R.id.recylerview).isNestedScrollingEnabled=false

    }

    inner class HomeAdapter : BaseRvAdapter<HomeView>(context!!, R.layout.item_home_view) {

        /**
         * The position captured at bind time picks the tool after the picker returns; for example,
         * tapping the third cell (position 2) opens VideoReverseAct.
         */
        override fun bindItem(holder: BaseViewHolder, bean: HomeView, position: Int) {
            holder.setText(R.id.itemTitle, bean.title)
            holder.setImageRes(R.id.itemImg, bean.icon)
            holder.itemView.setOnClickListener {
                getAct().chooseMedia {
                    if (!it.isNullOrEmpty()){
                        openToolByPosition(position,it)
                    }
                }
            }

        }
        /**
         * Positions outside 0..3 match no branch and open nothing; each tool receives the first
         * picked item under video_key.
         */
        private fun openToolByPosition(position: Int,list:List<LocalMedia>){
            when(position){
                0->getAct().startActivity(getAct().intentFor<CutVideoAct>("video_key" to list[0]))
                1->getAct().startActivity(getAct().intentFor<VideoExtractSoundAct>("video_key" to list[0]))
                2->getAct().startActivity(getAct().intentFor<VideoReverseAct>("video_key" to list[0]))
                3->getAct().startActivity(getAct().intentFor<Video2GifAct>("video_key" to list[0]))
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
