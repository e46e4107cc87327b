package dev.pelderex.botstudio.controller;

import dev.pelderex.api.client.event.EventService;
import dev.pelderex.api.client.event.EventStudioDTO;
import dev.pelderex.botstudio.App;
import dev.pelderex.botstudio.model.LoggedUserInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the studio's usage events to Maestro.
 */
public class UserAnalyticsController {

	private static UserAnalyticsController instance = new UserAnalyticsController();

	public static UserAnalyticsController gi() {
		return instance;
	}

	private UserAnalyticsController() {
	}

	/**
	 * keyValuePairs are read as key, value, key, value... into the event's params.
	 */
	public void logEvent(String type, String source, String... keyValuePairs) throws IOException {
		Map<String, String> params = new HashMap<>();
		for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
			params.put(keyValuePairs[i], keyValuePairs[i + 1]);
		}
		EventStudioDTO dto = new EventStudioDTO();
		dto.setType(type);
		dto.setSource(source);
		dto.setCookie(App.readCookie());
		dto.setParams(params);
		new EventService(ServerController.getServer()).newEventStudio(dto, LoggedUserInfo.token);
	}
}
