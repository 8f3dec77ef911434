/*
 * Feature set for call history: it runs under the fixed auth id 1400, and its id vector holds only
 * the CallHistory feature-set type.
 */
package com.cisco.jabber.service.featuresets;

import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryServiceFeatureSetTypes;
import com.cisco.jabber.jcf.global.UnsignedIntVector;
import com.cisco.jabber.jcf.systemservicemodule.SystemService;

public class CallHistoryFeatureSet extends AbstractFeatureSet {

   public CallHistoryFeatureSet(SystemService systemService) {
      super(systemService);
   }

   @Override
   public long getAuthId() {
      return 1400L;
   }

   @Override
   protected void initFeatureSetTypes() {
      // Called from startFeatureSet only while featureSetIds is still null.
      featureSetIds = new UnsignedIntVector();
      featureSetIds.add(CommunicationHistoryServiceFeatureSetTypes.CallHistory.swigValue());
   }
}
