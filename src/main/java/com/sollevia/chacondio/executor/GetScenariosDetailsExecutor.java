/*
 * Chains two steps: a first call that lists scenarios, then a detail request for each listed
 * scenario. It builds one EasylinkProvider.getScenario callable per scenario id and wraps them in
 * a VectorCallable, which produces the response holding the list of details.
 */
package com.sollevia.chacondio.executor;

import android.os.Parcelable;

import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Scenario;
import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.api.provider.EasylinkProvider;

import java.util.ArrayList;
import java.util.List;

public class GetScenariosDetailsExecutor implements EasylinkProvider.CascadeExecutor<List<Scenario>, List<ScenarioDetail>> {

	@Override
	public Response<List<ScenarioDetail>> execute(EasylinkProvider.Callable<List<Scenario>> first, Parcelable cookies, int timeout) {
		// The data and error fields of this response decide whether any detail requests are made.
		Response<List<Scenario>> firstResponse = first.call();
		Response<List<ScenarioDetail>> secondResponse = null;
		// When error is nonzero or data is null, no details are requested and the method returns
		// null rather than an error response.
		if (firstResponse.data != null && firstResponse.error == 0) {
			// request the details of every scenario returned by the first call
			List<EasylinkProvider.Callable<ScenarioDetail>> callables = new ArrayList<>();
			// An empty scenario list still reaches the VectorCallable, just with no callables.
			for (Scenario scenario : firstResponse.data) {
				callables.add(EasylinkProvider.getScenario(scenario.getId()));
			}
			secondResponse = new EasylinkProvider.VectorCallable<>(callables).call();
		}
		return secondResponse;
	}
}
