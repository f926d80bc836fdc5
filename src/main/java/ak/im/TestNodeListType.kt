package ak.im

import ak.im.module.AKCDiscoverNode
import com.google.gson.reflect.TypeToken

/** The Gson type of a test-node list file. */
class TestNodeListType : TypeToken<List<AKCDiscoverNode>>()
