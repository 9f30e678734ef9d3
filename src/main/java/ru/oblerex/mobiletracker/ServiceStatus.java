package ru.oblerex.mobiletracker;

/** Класс для хранения состояния службы треккера.
 */
public class ServiceStatus {
	/** Если bound == false, значит связь со службой треккера не установлена.
	 */
	public boolean bound;

	/** Флаг работы трекера. Если enabled == true, то трекер онлайн.
	 * Если bound == true && enabled == false, значит служба треккера работает, но не онлайн.
	 */
	public boolean enabled;
}
