/*
 * Receives a JSON payment request from the script layer, renames its camelCase fields to the
 * snake_case keys that YmnSdkPaymentWrapper.pay takes, and passes the map on. Any field missing
 * from the JSON becomes "" through optString, so the map always holds all twelve keys. If the
 * input is not valid JSON, the exception is only printed and pay is never called.
 */
package com.renvanex.platform.jssupport;

import com.renvanex.ymnsdk.YmnSdkPaymentWrapper;
import com.renvanex.ymnsdk.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentInterfaceExecutor {

	public static void payForProduct(final String paramJSon) {
		Logger.i("PaymentExecutor", paramJSon);
		try {
			JSONObject jsonObject = new JSONObject(paramJSon);
			Map<String, String> paramMap = new HashMap<>();
			// Values are copied as strings even when the JSON holds numbers, for example a
			// productPrice of 4.99 becomes "4.99".
			paramMap.put("order_id", jsonObject.optString("orderId"));//订单号
			paramMap.put("product_id", jsonObject.optString("productId"));//商品 id
			paramMap.put("product_name", jsonObject.optString("productName"));//商品名称
			paramMap.put("product_price", jsonObject.optString("productPrice"));//商品价格
			paramMap.put("product_count", jsonObject.optString("productCount"));//商品数量
			paramMap.put("role_id", jsonObject.optString("roleId"));//角色id
			paramMap.put("role_name", jsonObject.optString("roleName"));//角色名称（昵称)
			paramMap.put("role_grade", jsonObject.optString("roleGrade"));//角色等级
			paramMap.put("role_balance", jsonObject.optString("roleBalance"));//角色货币余额
			paramMap.put("server_id", jsonObject.optString("serverId"));//区服 id
			paramMap.put("notify_url", jsonObject.optString("notifyUrl"));//充值结果通知地址
			paramMap.put("ext", jsonObject.optString("ext"));//透传字段
			YmnSdkPaymentWrapper.pay(paramMap);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
