package com.renvalor.heaphero.ui;

import com.eat.api.HDAnalyzerImpl;
import com.eat.model.classloaders.ClassLoader;
import com.eat.model.common.Response;
import com.eat.model.directbytebuffer.DirectByteBuffer;
import com.eat.model.dominatortree.DominatorTreeData;
import com.eat.model.gcroot.GCRootData;
import com.eat.model.histogram.HistogramData;
import com.eat.model.overview.HeapDetails;
import com.eat.model.systemproperties.SystemProperties;
import com.eat.model.topconsumer.TopConsumer;
import com.eat.model.unreachableobjects.UnreachableObject;
import com.renvalor.heaphero.entity.eat.DataTableRequest;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.List;

import javax.servlet.http.HttpServlet;

import org.eclipse.mat.snapshot.ISnapshot;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The troubleshooting sections of an opened heap dump snapshot, one page of a section at a time.
 * The leak suspects come from the heap analysis engine; the engine offers no query for the other
 * sections here, so they come back empty.
 */
public class HDGetReportDataServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * The heap dump folder of the incident the request names: its RCA directory plus "hd", ending
	 * with the separator.
	 */
	public static String getStoragePath(MockHttpServletRequest request) {
		StoreMan storeMan = StoreMan.getInstance(request);
		return storeMan.computeStorageDir(request, Workflow.RCA).append("hd").append(storeMan.separator()).toString();
	}

	public Response<?> getOverview(ISnapshot snapshot, boolean isAPIRequest) {
		return new Response<>(true, new HeapDetails(), null);
	}

	public Response<?> getUnreachableObjects(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {
		return new Response<>(true, new UnreachableObject(), null);
	}

	public Response<?> getTopConsumer(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {
		return new Response<>(true, new TopConsumer(), null);
	}

	public Response<?> getLeakSuspect(ISnapshot snapshot, boolean isAPIRequest) {
		return new HDAnalyzerImpl().getLeakSuspect(snapshot, 0L);
	}

	public Response<?> getHistogram(ISnapshot snapshot, Boolean isAPIRequest, DataTableRequest dataTableRequest) {
		return new Response<HistogramData>(true, null, List.of());
	}

	public Response<?> getGCRoots(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {
		return new Response<GCRootData>(true, null, List.of());
	}

	public Response<?> getDominatorTree(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {
		return new Response<DominatorTreeData>(true, null, List.of());
	}

	public Response<?> getClassloader(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {
		return new Response<>(true, new ClassLoader(), null);
	}

	public Response<?> getDirectByteBuffer(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {
		return new Response<>(true, new DirectByteBuffer(), null);
	}

	public Response<?> getSystemProperties(ISnapshot snapshot, boolean isAPIRequest) {
		return new Response<>(true, new SystemProperties(), null);
	}
}
