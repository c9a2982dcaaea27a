package co.uk.DalreFen;

import com.cynoro.dalrefen.util.Constants;

/**
 * The terms and conditions text from the server, opened from Privacy_Setting.
 */
public class Terms extends FAQ {

	@Override
	String title() {
		return "TERMS AND CONDITIONS";
	}

	@Override
	String contentUrl() {
		return Constants.TERMS;
	}

	@Override
	public void performBack() {
		getActivity().getFragmentManager().beginTransaction()
				.replace(R.id.ll_container, new Privacy_Setting(), "privacy_setting").commit();
	}
}
