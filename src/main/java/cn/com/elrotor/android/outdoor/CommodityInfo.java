package cn.com.elrotor.android.outdoor;

/**
 * 
 * 对应支付宝需要向其提供交易相关信息
 */
public class CommodityInfo {
	//支付服务器调起地址
	public String payServerUrl;
	
	//交易的商户内部交易订单
	public String OutTradeNo;
	
	//商品名称
	public String Subject;
	
	//交易商品详细描述
	public String Body;
	
	//商品总价
	public String Total_Fee;
	
}
