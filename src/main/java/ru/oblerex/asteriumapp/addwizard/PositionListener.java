package ru.oblerex.asteriumapp.addwizard;

// Интерфейс для передачи обработчика клика.
public interface PositionListener {
    /**
     * Receives the adapter position of the clicked price-list item.
     */
    void onItemClick(int position);
}
