package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import cities.ui.CityViewModel;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.R;
import ua.in.citybus.model.City;

/**
 * Asks before deleting the downloaded data of the city open in the city chooser. Clearing drops
 * the city's store and its data versions; the city page then offers Download again.
 */
public class ClearCityDialog extends BaseFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CityViewModel viewModel = new ViewModelProvider(requireActivity()).get(CityViewModel.class);
        City city = viewModel.selectedCity;
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.clear_city_title)
                .setMessage(getString(R.string.clear_city_message, city != null ? city.getName() : ""))
                .setPositiveButton(R.string.clear_city_confirm, (dialog, which) -> clear(viewModel, city))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private static void clear(CityViewModel viewModel, City city) {
        if (city == null) return;
        CityBusApplication.getCityRepository().closeStore(city.getId(), true);
        viewModel.dbUpdateTime.setValue(0L);
    }
}
