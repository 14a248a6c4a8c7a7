package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

/**
 * STAND-IN for the outside course-price (purchasing-power discount) service that AcademyUtil
 * calls (GET /api/v1/deals/discount?pd_identifier=&ip_address=). It answers every address with one
 * fixed coupon, discount and country. academy.xml points AcademyUtil at it. main starts it alone.
 */
public class PriceServiceStandIn {

	public static final int PORT = 9104;

	public static HttpServer start() throws IOException {
		return StandIns.serve(PORT, exchange -> {
			if (StandIns.params(exchange).get("ip_address") == null) {
				StandIns.reply(exchange, 400, "application/json", "{\"error\": \"ip_address missing\"}");
				return;
			}
			StandIns.reply(exchange, 200, "application/json", "{\"couponCode\": \"STANDIN20\", \"discountPercentage\": \"20\", \"country\": \"Standland\"}");
		});
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Price service stand-in running on 127.0.0.1:" + PORT);
	}
}
