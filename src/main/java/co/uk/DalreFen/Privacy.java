package co.uk.DalreFen;

import com.cynoro.dalrefen.util.Constants;

/**
 * The privacy policy text from the server, opened from Privacy_Setting.
 */
public class Privacy extends FAQ {

	@Override
	String title() {
		return "PRIVACY POLICY";
	}

	@Override
	String contentUrl() {
		return Constants.PRIVACY;
	}

	@Override
	public void performBack() {
		getActivity().getFragmentManager().beginTransaction()
				.replace(R.id.ll_container, new Privacy_Setting(), "privacy_setting").commit();
	}
}
